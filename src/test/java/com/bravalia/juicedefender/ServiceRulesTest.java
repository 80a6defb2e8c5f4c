/*
 * Robolectric tests that each set preference keys in JuiceDatabase, start the Service through
 * ServiceJobsTest's helpers, drive it with broadcasts, fired alarm actions and pass steps, then
 * read the result back from Robolectric shadows: keyguard, Bluetooth, secure settings, ringer
 * mode, Wi-Fi, pending alarms and notifications. Every test runs between ServiceJobsTest.prepare
 * and ServiceJobsTest.finish, so the per-test setup here only adds keys and device state on top of
 * that shared device. Private helpers gather setups that several tests repeat, such as installing
 * the system add-on or beginning a weekend night. SlowWifi swaps in, for two tests, a WifiManager
 * shadow whose static refusal count makes setWifiEnabled fail a chosen number of times.
 */
package com.bravalia.juicedefender;

import static com.bravalia.juicedefender.ServiceJobsTest.A;
import static com.bravalia.juicedefender.ServiceJobsTest.app;
import static com.bravalia.juicedefender.ServiceJobsTest.fire;
import static com.bravalia.juicedefender.ServiceJobsTest.pass;
import static com.bravalia.juicedefender.ServiceJobsTest.send;
import static com.bravalia.juicedefender.ServiceJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.accounts.Account;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.bravalia.juicedefender.system.SystemAddonStandIn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The Service's further jobs, then the rules and error paths the jobs rest on, each through a job as it runs. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
	/**
	 * Runs before every test in this class, so each test only adds its own keys and device state
	 * on top of ServiceJobsTest's shared setup.
	 */
	@Before
	public void device() {
		ServiceJobsTest.prepare();
	}

	/**
	 * Runs ServiceJobsTest's shared teardown after every test, and JUnit runs it even when the
	 * test's assertions fail.
	 */
	@After
	public void end() {
		ServiceJobsTest.finish();
	}

	@Test
	public void deviceLocksAfterTheLockTimeout() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1840144704, true);
		// A secure keyguard is set before start, so it is in place from the Service's first run.
		shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		JuiceDatabase.setBoolPref(1450549467, true);
		JuiceDatabase.setBoolPref(-1675210960, true);
		final Service service = start();
		// Shadow.extract reaches the Robolectric shadow of the Service's own keyguardLock field.
		// Its isEnabled is false right after start, which shows the lock starts out disabled.
		final ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(service.keyguardLock);
		assertFalse(lock.isEnabled());
		send(service, Intent.ACTION_SCREEN_OFF);
		// The screen goes off first and only then does LOCK_TIMEOUT fire. After that, the lock
		// must be enabled again and the Lock activity must be the next one started.
		fire(service, A + "LOCK_TIMEOUT");
		assertTrue(lock.isEnabled());
		assertEquals(Lock.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothComesOnWithTheCharger() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1951030959, true);
		final Service service = start();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// The battery state is set before the POWER_CONNECTED broadcast, so it is already in place
		// when the Service handles that broadcast.
		Droid.battery(50, 1);
		send(service, Intent.ACTION_POWER_CONNECTED);
		// Bluetooth is checked only after pass with 5000, not right after the broadcast.
		pass(service, 5000);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void peakHoursCheckMoreOften() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1104989822, true);
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		fire(service, A + "PEAK_START");
		// PEAK_START fires before PEAK_SCHEDULE_START, and data is expected on after the second
		// one.
		fire(service, A + "PEAK_SCHEDULE_START");
		assertTrue(ServiceJobsTest.data());
		// The PEAK_SCHEDULE_START alarm must repeat every 300000 ms, which is five minutes. If no
		// alarm with that action is pending, findFirst is empty and get() throws, so the test
		// fails here.
		assertEquals(300000L, ServiceJobsTest.alarms().getScheduledAlarms().stream().filter(
			a -> (A + "PEAK_SCHEDULE_START").equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get().interval);
	}

	/** Ultimate, the system add-on set up as its installer leaves it; its stand-in answers. */
	private static SystemAddonStandIn addon() {
		App.level = 3;
		final PackageInfo addonPackage = new PackageInfo();
		addonPackage.packageName = "com.bravalia.juicedefender.system";
		// Installing a PackageInfo under the add-on's package name makes the shadowed
		// PackageManager report the add-on as installed.
		shadowOf(app().getPackageManager()).installPackage(addonPackage);
		JuiceDatabase.setIntPref(1558608648, 100);
		// The tests read the backgroundData and mode fields of the returned object to see what the
		// add-on was told.
		return SystemAddonStandIn.register(app());
	}

	@Test
	public void gpsAndBackgroundDataGoOffWithTheScreenThroughTheAddon() {
		final SystemAddonStandIn addon = addon();
		JuiceDatabase.setBoolPref(1907607383, true);
		JuiceDatabase.setBoolPref(1261407986, true);
		// GPS and network start out allowed and background data starts out on, so the screen-off
		// step has something to turn off.
		Settings.Secure.putString(app().getContentResolver(), "location_providers_allowed", "gps,network");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		pass(service, 61000);
		// Only gps is removed from the allowed providers; network stays.
		assertEquals("network", Settings.Secure.getString(app().getContentResolver(), "location_providers_allowed"));
		// Background data is checked through the add-on's field, not through the
		// ConnectivityManager setting that was set above.
		assertFalse(addon.backgroundData);
		ServiceJobsTest.screenOn(service);
		pass(service, 5000);
		// gps comes back appended at the end, so the value reads network,gps rather than the
		// starting gps,network.
		assertEquals("network,gps", Settings.Secure.getString(app().getContentResolver(), "location_providers_allowed"));
	}

	@Test
	public void statusLineNotificationNamesTheNetworks() {
		JuiceDatabase.setIntPref(595233003, 1);
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		ServiceJobsTest.screenOn(service);
		pass(service, 5000);
		// The status line notification is read under id 8942, next to id 8941 that StartTest reads
		// as the status notification.
		final Notification line = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8942);
		assertTrue(line.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Data"));
	}

	/** Network mode control on. */

	@Test
	public void networkModeGoesLowAfterItsTimeoutWithTheScreenOff() {
		final SystemAddonStandIn addon = addon();
		JuiceDatabase.setBoolPref(-794460488, true);
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		// Right after screen off the add-on still holds lteMode, so the switch waits for
		// NT_TIMEOUT.
		assertEquals(service.lteMode, addon.mode);
		fire(service, A + "NT_TIMEOUT");
		pass(service, 10000);
		// After NT_TIMEOUT and pass with 10000, the add-on must hold the Service's dataMode.
		assertEquals(service.dataMode, addon.mode);
		ServiceJobsTest.screenOn(service);
		pass(service, 10000);
		// Turning the screen back on and passing 10000 ms brings lteMode back.
		assertEquals(service.lteMode, addon.mode);
	}

	/** Sync ping: auto-sync stays on, and a configured account due for sync goes on for a schedule window only. */
	@Test
	public void syncPingOpensADueAccountForTheScheduleWindow() {
		JuiceDatabase.setBoolPref(1817564813, true);
		final Account me = new Account("me@example.com", "com.example");
		final List<SyncAccount> accounts = new ArrayList<SyncAccount>();
		// The interval of 900000 ms is 15 minutes, so a last sync an hour back (3600000 ms) is
		// past due.
		accounts.add(new SyncAccount("com.example.mail", me, 900000L, new int[0]));
		JuiceDatabase.saveSyncAccounts(accounts);
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		// Its last sync an hour ago, so it is due.
		JuiceDatabase.markSynced((SyncAccount) JuiceDatabase.getSyncAccounts().get(0), System.currentTimeMillis() - 3600000L);
		fire(service, A + "SCHEDULE_START");
		assertTrue(ContentResolver.getSyncAutomatically(me, "com.example.mail"));
		fire(service, A + "SCHEDULE_STOP");
		// DELAYED_DISABLE follows SCHEDULE_STOP before the check, so the account's automatic sync
		// is checked only after both have fired.
		fire(service, A + "DELAYED_DISABLE");
		assertFalse(ContentResolver.getSyncAutomatically(me, "com.example.mail"));
		// Master auto-sync is still on at the end, even though the account's own sync went off.
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}

	/** Colour temperature on, the device last located on the equator where it is now midnight: the screen gets a warm tint. */
	@Test
	public void colourTemperatureTintsTheScreenAtNight() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1423112657, true);
		JuiceDatabase.setBoolPref(-1323101744, true);
		JuiceDatabase.setIntPref(1714760241, 2);
		// Milliseconds since the epoch modulo one day give the UTC hour of the day as a fraction.
		final double utcHours = System.currentTimeMillis() % 86400000L / 3600000.0;
		// Midnight sits 15 degrees west for each UTC hour. For example, 18:00 UTC gives -270,
		// which the wrap below turns into 90, and 90 degrees east is six hours ahead of UTC, so
		// midnight. At 06:00 UTC the value is -90 and is kept.
		final double midnight = -utcHours * 15;
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(
			LocationManager.NETWORK_PROVIDER, fix(0, midnight < -180 ? midnight + 360 : midnight));
		final Service service = start();
		// A warm tint shows as a non-zero alpha on colorView's background. That background must be
		// a ColorDrawable, or the cast fails.
		assertTrue(Color.alpha(((ColorDrawable) service.colorView.getBackground()).getColor()) > 0);
	}

	/**
	 * Builds a network-provider fix with 50 m accuracy, stamped with the current wall-clock time.
	 */
	private static Location fix(double latitude, double longitude) {
		final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Wi-Fi location on: the place of the network the device connects to is learnt from a network fix. */
	@Test
	public void wifiLocationLearnsTheConnectedNetworksPlace() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1222792564, true);
		JuiceDatabase.setBoolPref(888391148, true);
		final LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled before start.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final Service service = start();
		final WifiInfo home = ShadowWifiInfo.newInstance();
		shadowOf(home).setBSSID("00:11:22:33:44:55");
		shadowOf(home).setSSID("Home");
		// The connection info carries the BSSID that the learnt place is later looked up by.
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
		final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same connected TYPE_WIFI NetworkInfo is used as the Wi-Fi network, as the active
		// network and as the broadcast's extra, so the connectivity state and the broadcast agree.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		Droid.idle(service);
		pass(service, 4000);
		// The fix is simulated only after 4000 ms have passed, and then 1000 more pass before the
		// lookup.
		shadowOf(locations).simulateLocation(fix(48.85, 2.35));
		pass(service, 1000);
		assertNotNull(JuiceDatabase.findLocationByApHash("00:11:22:33:44:55"));

	}

	/**
	 * Returns the ringer mode as an AudioManager RINGER_MODE constant; the night tests compare it
	 * with those constants.
	 */
	private static int ringer() {
		return ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	}

	/** Ultimate; every day is a weekend day; the weekday night is off, the weekend night on with silence. */
	private static void weekendNight() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-2018125645, true);
		// Seven keys are set true, one per pass of the loop, so that whatever day the test runs on
		// counts as a weekend day.
		for (int day : new int[] {113022142, 113016190, 113023094, 113025480, 113022707, 113009551, 113021528}) {
			JuiceDatabase.setBoolPref(day, true);
		}
		JuiceDatabase.setBoolPref(-1751917527, false);
		JuiceDatabase.setBoolPref(-1352784393, true);
		JuiceDatabase.setBoolPref(-906918291, true);
	}

	private static Service nightStarts() {
		// The screen goes off before NIGHT_START fires, so the night begins with the screen
		// already off. The ringer tests ignore the returned Service.
		final Service service = start();
		send(service, Intent.ACTION_SCREEN_OFF);
		fire(service, A + "NIGHT_START");
		return service;
	}

	@Test
	public void weekendNightVibratesWhenSetTo() {
		weekendNight();
		JuiceDatabase.setBoolPref(308987479, true);
		nightStarts();
		// With the extra key set, the night's silence must show as vibrate.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringer());
	}

	@Test
	public void weekendNightWaitsAfterRecentUse() {
		weekendNight();
		JuiceDatabase.setIntPref(-1293776236, 3);
		nightStarts();
		// A normal ringer means the night start left the phone's sound alone because the device
		// was used recently.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer());
	}

	/** The weekend night ends within the hour, and the device was used within its 2-hour adaptive end. */
	@Test
	public void weekendNightSkippedNearItsAdaptiveEnd() {
		weekendNight();
		final Calendar now = Calendar.getInstance();
		// Half-hour slots of a 48-slot day, two slots after the current one. For example, 23:45 is
		// 46 + 1 + 2 = 49, and 49 % 48 = 1, which is 00:30. The end always falls 30 to 60 minutes
		// ahead.
		final int end = (now.get(Calendar.HOUR_OF_DAY) * 2 + now.get(Calendar.MINUTE) / 30 + 2) % 48;
		JuiceDatabase.setIntPref(403041937, end);
		// end + 40 slots is 20 hours after end, which on the 48-slot clock is 4 hours before it.
		JuiceDatabase.setIntPref(789353624, (end + 40) % 48);
		JuiceDatabase.setIntPref(865678221, 7);
		nightStarts();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ringer());
	}

	@Test
	public void weekendNightLeavesAirplaneModeToTabletData() {
		weekendNight();
		JuiceDatabase.setBoolPref(-794072214, true);
		JuiceDatabase.setBoolPref(-1485253367, true);
		nightStarts();
		// Reading airplane_mode_on with a default of 0 still gives 0, so the night start did not
		// switch airplane mode on.
		assertEquals(0, Settings.System.getInt(app().getContentResolver(), "airplane_mode_on", 0));
	}

	/** A Wi-Fi that takes three tries to switch, as some drivers do. */
	@Implements(WifiManager.class)
	public static class SlowWifi extends ShadowWifiManager {
		/**
		 * Static, so tests set it without reaching the shadow instance. It keeps its value between
		 * tests, so each test sets it right before the job it counts.
		 */
		static int refusals;

		@Implementation
		@Override
		protected boolean setWifiEnabled(boolean enabled) {
			// The post-decrement compares the old value. With 2, calls one and two see 2 and 1 and
			// fail, and the third sees 0 and reaches the real shadow. Short-circuiting keeps
			// refused calls from touching the shadow's state.
			return refusals-- <= 0 && super.setWifiEnabled(enabled);
		}
	}

	@Test
	@Config(shadows = SlowWifi.class)
	public void wifiSwitchedAtTheThirdTryCountsAsDone() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1222792564, true);
		JuiceDatabase.setBoolPref(1182979108, true);
		final Service service = start();
		fire(service, A + "WIFI_CLEAR_USER_ENABLED");
		// Set after start and WIFI_CLEAR_USER_ENABLED, so only WIFI_AUTODISABLE's tries meet the
		// two refusals.
		SlowWifi.refusals = 2;
		fire(service, A + "WIFI_AUTODISABLE");
		assertFalse(ServiceJobsTest.wifi());
		assertEquals(1, JuiceDatabase.getInt(-787985484));
	}

	@Test
	@Config(shadows = SlowWifi.class)
	public void wifiThatNeverSwitchesShowsAnError() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1222792564, true);
		JuiceDatabase.setBoolPref(1182979108, true);
		final Service service = start();
		fire(service, A + "WIFI_CLEAR_USER_ENABLED");
		// Three refusals: calls one to three all fail, so the three tries traced above cannot
		// switch Wi-Fi off.
		SlowWifi.refusals = 3;
		fire(service, A + "WIFI_AUTODISABLE");
		assertTrue(ServiceJobsTest.wifi());
		// The Wi-Fi reason text in the inflated notification view must read the app's error
		// string.
		assertEquals(app().getString(com.bravalia.juicedefender.beta.R.string.error), ((TextView) ServiceJobsTest.notification()
			.contentView.apply(app(), null).findViewById(com.bravalia.juicedefender.beta.R.id.notifwifireason)).getText().toString());
	}

	/** The night holds the periodic schedule, which comes back when the night ends. */
	@Test
	public void nightHoldsThePeriodicSchedule() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1751917527, true);
		final Service service = start();
		send(service, Intent.ACTION_SCREEN_OFF);
		fire(service, A + "NIGHT_START");
		// While the night holds, no alarm carrying SCHEDULE_START may be pending.
		assertFalse(scheduled(A + "SCHEDULE_START"));
		fire(service, A + "NIGHT_STOP");
		assertTrue(scheduled(A + "SCHEDULE_START"));
	}

	/**
	 * Matches only the action of each pending alarm's saved intent. Trigger times, intervals and
	 * extras are ignored.
	 */
	private static boolean scheduled(String action) {
		return ServiceJobsTest.alarms().getScheduledAlarms().stream().anyMatch(
			a -> action.equals(shadowOf(a.operation).getSavedIntent().getAction()));
	}

	/** A device whose phone type is told by its data network (a SIP phone), on its first LTE connection. */
	@Test
	public void firstLteConnectionWithoutLocationTriggers() {
		// Phone type 3 is TelephonyManager.PHONE_TYPE_SIP. The active network below is mobile with
		// subtype 13, which is NETWORK_TYPE_LTE.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(3);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 13, true,
				NetworkInfo.State.CONNECTED));
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		// No location is set, yet data must be off after screen off.
		assertFalse(ServiceJobsTest.data());
	}

	/** From an app that forces Wi-Fi on to one exempt from Wi-Fi: the first app's force ends with it, so AutoDisable acts. */
	@Test
	public void forcedWifiEndsWithTheAppThatForcedIt() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1928363151, true);
		JuiceDatabase.setBoolPref(-1222792564, true);
		JuiceDatabase.setBoolPref(1182979108, true);
		// Packages are stored by their String.hashCode values.
		final int radio = "com.example.radio".hashCode(), maps = "com.example.maps".hashCode();
		// The pair is written in ascending order, the same sorted order that SubScreensTest finds
		// the Apps screen storing.
		JuiceDatabase.setIntArrayPref(-751669027, radio < maps ? new int[] {radio, maps} : new int[] {maps, radio});
		JuiceDatabase.setIntArrayPref(-659608440, new int[] {radio});
		JuiceDatabase.setIntArrayPref(-492421200, new int[] {maps});
		final Service service = start();
		fire(service, A + "WIFI_CLEAR_USER_ENABLED");
		ServiceJobsTest.foreground("com.example.radio");
		// 310000 ms, which is 5 min 10 s, passes in each foreground app before the next app takes
		// over.
		pass(service, 310000);
		ServiceJobsTest.foreground("com.example.maps");
		pass(service, 310000);
		fire(service, A + "WIFI_AUTODISABLE");
		assertFalse(ServiceJobsTest.wifi());
	}

	/** Leaving a disable app for one not yet trained, then for none, gives the connections back. */
	@Test
	public void untrainedAppBetweenADisableAppAndNone() {
		ServiceJobsTest.game();
		JuiceDatabase.setBoolPref(-716357300, true);
		// news goes into the list that SubScreensTest's AppTraining test empties once an app is
		// trained.
		JuiceDatabase.setIntArrayPref(-2031133100, new int[] {"com.example.news".hashCode()});
		final Service service = start();
		ServiceJobsTest.foreground("com.example.game");
		pass(service, 10000);
		fire(service, A + "DELAYED_DISABLE");
		ServiceJobsTest.foreground("com.example.news");
		pass(service, 10000);
		final Intent training = shadowOf(app()).getNextStartedActivity();
		assertEquals(AppTraining.class.getName(), training.getComponent().getClassName());
		// The training screen gets the package hash as pname, the package name as label, and ext
		// false.
		assertEquals("com.example.news".hashCode(), training.getIntExtra("pname", 0));
		assertEquals("com.example.news", training.getStringExtra("label"));
		assertFalse(training.getBooleanExtra("ext", true));
		// With no argument, no app is left in front.
		ServiceJobsTest.foreground();
		pass(service, 10000);
		assertTrue(ServiceJobsTest.data());
	}

	/** Data control turned off in the settings while the screen is off: the relaunch gives the data back. */
	@Test
	public void relaunchAfterASettingsChangeAppliesTheNewSetting() {
		final Service service = start();
		ServiceJobsTest.screenOff(service);
		// The device is marked non-interactive, matching the screen-off already sent, before the
		// setting is changed.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		JuiceDatabase.setBoolPref(-460486569, false);
		// The relaunch is a direct onStartCommand call with SERVICE_USER, the current time under
		// "time", flags 0 and start id 2.
		service.onStartCommand(new Intent(A + "SERVICE_USER").putExtra("time", System.currentTimeMillis()), 0, 2);
		pass(service, 5000);
		assertTrue(ServiceJobsTest.data());
	}

	/** The QuickBox action chosen in the advanced settings is the notification's action from the start, before any repaint. */
	@Test
	public void quickBoxActionShownFromTheStart() {
		JuiceDatabase.setBoolPref(1338512366, true);
		// begin is used and the notification is read at once, with no screen change or time step
		// before it.
		ServiceJobsTest.begin();
		final Notification status = ServiceJobsTest.notification();
		assertEquals(app().getString(com.bravalia.juicedefender.beta.R.string.quickbox), ((TextView) status.contentView.apply(app(), null)
			.findViewById(com.bravalia.juicedefender.beta.R.id.notifaction)).getText().toString());
		// The notification's content intent opens QuickBox.
		assertEquals(QuickBox.class.getName(), shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Network mode by location, in training, on 3G: a cell the device moves into is learnt through the registered cell listener. */
	@Test
	public void networkModeTrainingLearnsThe3gCell() {
		addon();
		JuiceDatabase.setBoolPref(-794460488, true);
		JuiceDatabase.setBoolPref(-1447047901, true);
		JuiceDatabase.setBoolPref(-237812630, true);
		// Set to 24 hours (86400000 ms) after now.
		JuiceDatabase.setLongPref(2020078641, System.currentTimeMillis() + 86400000L);
		// Subtype 3 is NETWORK_TYPE_UMTS, the 3G case named in the Javadoc.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 3, true,
				NetworkInfo.State.CONNECTED));
		final Service service = start();
		final GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 3456);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		// The cell location is set after start and followed by 1000 ms, so the change arrives
		// while the Service is running.
		pass(service, 1000);
		// The lookup key is the hashCode of the very GsmCellLocation object that was set, with LAC
		// 12 and CID 3456.
		assertTrue(JuiceDatabase.hasWcdmaCellId(cell.hashCode()));
	}

	/** The user's own Wi-Fi off in a schedule window (slot 18) holds against the schedule's next window (slot 2). */
	@Test
	public void usersWifiOffHoldsAgainstTheSchedule() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1222792564, true);
		final Service service = start();
		fire(service, A + "WIFI_CLEAR_USER_ENABLED");
		ServiceJobsTest.screenOff(service);
		// Screen off has turned Wi-Fi off, and SCHEDULE_START turns it back on.
		assertFalse(ServiceJobsTest.wifi());
		fire(service, A + "SCHEDULE_START");
		assertTrue(ServiceJobsTest.wifi());
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// EXTRA_WIFI_STATE 1 is WifiManager.WIFI_STATE_DISABLED, sent so that receivers see the
		// user's switch-off.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 1));
		Droid.idle(service);
		pass(service, 1000);
		fire(service, A + "SCHEDULE_STOP");
		fire(service, A + "DELAYED_DISABLE");
		// One window closes and the next opens, yet Wi-Fi must stay off.
		fire(service, A + "SCHEDULE_START");
		assertFalse(ServiceJobsTest.wifi());
	}
}
