/*
 * Drives the Service under Robolectric the way the system would. Each test writes preferences to
 * JuiceDatabase and then calls start(). It then delivers broadcasts, fires the alarms the service
 * scheduled and advances the worker and main loopers. Finally it reads the shadowed device state:
 * mobile data, master sync, airplane mode, Wi-Fi, Bluetooth, ringer, overlay and notification. The
 * helpers share the static started field, so the @After hook can quit the worker looper of the
 * last service started. Tests that need extra preferences or shadow state set them before start().
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Service's jobs, started as Android starts them: the user's start intent, broadcasts to the
 * receiver it registers, its alarms fired, and the device checked as Robolectric's shadows show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Every system service and broadcast below goes through this Robolectric application, so a
	 * shadow set up here is the one the test later reads back.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The device as the user left it: mobile data and auto-sync on. The service is set as Main
	 * sets it: the custom status notification, sync apart from data. The APK-signature check
	 * cannot pass on an unsigned test build; its result is set here, as it would be on a signed one.
	 */
	@Before
	public void device() {
		prepare();
	}

	static void prepare() {
		// Data starts enabled so a test can see the service turn it off and then restore it.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		JuiceDatabase.setIntPref(595233003, 2);
		JuiceDatabase.setBoolPref(1817564813, false);
		JuiceDatabase.setLongPref(-1927551577, 1L);
	}

	/**
	 * Holds the service most recently started by begin() or by the watchdog test's restart;
	 * finish() quits only this one's worker looper.
	 */
	private static Service started;

	/**
	 * The worker thread and the data store's cache would outlive the test's device; ended here,
	 * the next test starts as a new process does.
	 */
	@After
	public void end() {
		finish();
	}

	static void finish() {
		// Guards against tests that never started a service, and against a worker whose handler
		// was not yet created.
		if (started != null && started.workerThread.handler != null) {
			// Quitting the looper ends the worker thread, so the next test does not inherit it.
			started.workerThread.handler.getLooper().quit();
		}
	}

	/** Switches the service on as Main does and starts it by the user's intent. */
	static Service start() {
		final Service service = begin();
		// Five seconds of virtual time let the worker finish its first delayed steps before a test
		// sends anything.
		pass(service, 5000);
		return service;
	}

	/** The start as far as the Service's own start command goes, before the worker's first steps. */
	static Service begin() {
		// The first test writes false to this same key before a second start command, and that
		// command then restores the device and stops the service.
		JuiceDatabase.setBoolPref(1836207775, true);
		// The assignment and the start happen in one expression, so started always refers to the
		// instance being returned.
		return started = Droid.startService(new Intent(A + "SERVICE_USER").putExtra("time", System.currentTimeMillis()));
	}

	/** Lets time pass on the worker and the main thread. */
	static void pass(Service service, long ms) {
		// idleFor runs every message on the worker that falls due within ms of virtual time; the
		// main thread is idled afterwards so its results are in place before asserts.
		shadowOf(service.workerThread.handler.getLooper()).idleFor(Duration.ofMillis(ms));
		Droid.idle(service);
	}

	static void send(Service service, String action) {
		// Robolectric delivers the broadcast to the receivers registered with the application;
		// idling afterwards lets their work finish.
		app().sendBroadcast(new Intent(action));
		Droid.idle(service);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the app's alarm of this action, as the alarm service does when it is due. */
	static void fire(Service service, String action) {
		// Matches on the action saved in each alarm's PendingIntent. For example,
		// "DELAYED_DISABLE" matches "com.bravalia.juicedefender.action.DELAYED_DISABLE".
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms().fireAlarm(alarm);
				Droid.idle(service);
				// Only the first matching alarm fires per call; a test that needs a second one
				// calls again.
				return;
			}
		}
		// Fails the test when the service never scheduled the expected alarm, so each fire() also
		// checks that the alarm was scheduled.
		throw new AssertionError("No alarm " + action);
	}

	static boolean data() {
		return ((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
	}

	/**
	 * Prefix of the app's own actions; A + "SERVICE_USER" gives
	 * "com.bravalia.juicedefender.action.SERVICE_USER".
	 */
	static final String A = "com.bravalia.juicedefender.action.";

	static boolean sync() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	static Notification notification() {
		// Returns null when nothing is posted under this id, which the disable test relies on.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8941);
	}

	/** The device's user turns the screen off; the traffic-check alarm that follows fires. */
	static void screenOff(Service service) {
		send(service, Intent.ACTION_SCREEN_OFF);
		// Throws if the screen-off did not schedule the traffic check, so each caller also asserts
		// that step.
		fire(service, A + "DELAYED_DISABLE");
	}

	static void screenOn(Service service) {
		send(service, Intent.ACTION_SCREEN_ON);
		// Both broadcasts are needed: the unlock test shows that screen-on alone, at the lock
		// screen, leaves data off.
		send(service, Intent.ACTION_USER_PRESENT);
	}

	@Test
	public void startShowsStatusAndDisableRestoresTheDevice() {
		final Service service = start();
		assertNotNull(notification());
		screenOff(service);
		assertFalse(data());
		assertFalse(sync());

		JuiceDatabase.setBoolPref(1836207775, false);
		// The second start command goes straight to the running instance, with start id 2, rather
		// than through a new service start.
		service.onStartCommand(new Intent(A + "SERVICE_USER").putExtra("time", System.currentTimeMillis()), 0, 2);
		// Only the main looper is idled here; the asserts read what the start command left once it
		// has run.
		ShadowLooper.idleMainLooper();
		assertTrue(data());
		assertTrue(sync());
		// isStoppedBySelf is true only if the service called stopSelf on itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(notification());
	}

	@Test
	public void mobileDataFollowsTheScreen() {
		final Service service = start();
		assertTrue(data());
		screenOff(service);
		assertFalse(data());
		screenOn(service);
		assertTrue(data());
	}

	/** Screen control waiting for the unlock: the screen on at the lock screen keeps data off until the user unlocks. */
	@Test
	public void unlockAfterScreenOffRestoresConnections() {
		JuiceDatabase.setBoolPref(-1892632235, true);
		JuiceDatabase.setBoolPref(-1404336376, true);
		final Service service = start();
		screenOff(service);
		final ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE));
		// Restricted input mode stands for the lock screen being shown when the screen comes on.
		keyguard.setinRestrictedInputMode(true);
		send(service, Intent.ACTION_SCREEN_ON);
		assertFalse(data());
		keyguard.setinRestrictedInputMode(false);
		send(service, Intent.ACTION_USER_PRESENT);
		assertTrue(data());
	}

	/** Data on a tablet, as the "cell" setting asks: the device has no radio switch, so airplane mode switches the data. */
	@Test
	public void tabletDataGoesThroughAirplaneMode() {
		JuiceDatabase.setBoolPref(-1485253367, true);
		final Service service = start();
		screenOff(service);
		// Airplane mode is read from Settings.System, with 0 as the default when the key was never
		// written.
		assertEquals(1, Settings.System.getInt(app().getContentResolver(), "airplane_mode_on", 0));
		screenOn(service);
		assertEquals(0, Settings.System.getInt(app().getContentResolver(), "airplane_mode_on", 0));
	}

	@Test
	public void autoSyncFollowsTheScreen() {
		final Service service = start();
		assertTrue(sync());
		screenOff(service);
		assertFalse(sync());
		screenOn(service);
		assertTrue(sync());
	}

	@Test
	public void scheduleAlarmOpensConnectionsForAWhile() {
		final Service service = start();
		screenOff(service);
		fire(service, A + "SCHEDULE_START");
		assertTrue(data());
		assertTrue(sync());
		// After the schedule stop, the connections close only once the delayed-disable alarm
		// scheduled afterwards is fired.
		fire(service, A + "SCHEDULE_STOP");
		fire(service, A + "DELAYED_DISABLE");
		assertFalse(data());
		assertFalse(sync());
	}

	@Test
	public void lowBatteryHoldsTheScheduleAndTheChargerOpens() {
		final Service service = start();
		screenOff(service);
		Droid.battery(10, 0);
		fire(service, A + "CHECK_BATTERY");
		fire(service, A + "SCHEDULE_START");
		assertFalse(data());
		Droid.battery(10, 1);
		// Connecting the charger, plus five seconds on the worker, is enough to open data again
		// while the battery is still low.
		send(service, Intent.ACTION_POWER_CONNECTED);
		pass(service, 5000);
		assertTrue(data());
	}

	/** The tap action follows the connection in use from the next repaint, here the screen's next on. */
	@Test
	public void notificationTapTurnsConnectionsOffAndBack() throws Exception {
		JuiceDatabase.setBoolPref(640507320, true);
		final Service service = start();
		screenOff(service);
		screenOn(service);
		pass(service, 5000);
		// After the screen's next on, the notification's tap target is the disable action.
		assertEquals(A + "NOTIFICATION_DISABLE", shadowOf(notification().contentIntent).getSavedIntent().getAction());
		notification().contentIntent.send();
		Droid.idle(service);
		assertFalse(data());
		// The RemoteViews is inflated to read the text actually shown in the notification.
		assertEquals(app().getString(com.bravalia.juicedefender.beta.R.string.connectivitydisabled), ((TextView) notification().contentView
			.apply(app(), null).findViewById(com.bravalia.juicedefender.beta.R.id.notifaction)).getText().toString());
		// A second tap on the same notification turns data back on.
		notification().contentIntent.send();
		Droid.idle(service);
		assertTrue(data());
	}

	static boolean wifi() {
		return ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}

	@Test
	public void wifiAutoDisableTurnsAnUnusedWifiOffUnlessTheUserWantsIt() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1222792564, true);
		JuiceDatabase.setBoolPref(1182979108, true);
		final Service service = start();
		// Wi-Fi was on before the start: the user's, until the override clears.
		fire(service, A + "WIFI_CLEAR_USER_ENABLED");
		fire(service, A + "WIFI_AUTODISABLE");
		assertFalse(wifi());

		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// The value 3 is WifiManager.WIFI_STATE_ENABLED; the broadcast is sent by hand so the
		// service learns of the user's switch.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, 3));
		pass(service, 1000);
		screenOff(service);
		// Wi-Fi the user turned on survives a screen-off.
		assertTrue(wifi());
	}

	@Test
	public void bluetoothGoesOffWhenIdle() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1951030959, true);
		// Bluetooth is on before the start, so turning it off is the service's doing.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final Service service = start();
		fire(service, A + "BLUETOOTH_AUTODISABLE");
		pass(service, 5000);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void nightTurnsAirplaneModeAndSilenceOnAndOff() {
		App.level = 3;
		JuiceDatabase.setBoolPref(-1751917527, true);
		JuiceDatabase.setBoolPref(-794072214, true);
		JuiceDatabase.setBoolPref(-906918291, true);
		final Service service = start();
		send(service, Intent.ACTION_SCREEN_OFF);
		fire(service, A + "NIGHT_START");
		assertEquals(1, Settings.System.getInt(app().getContentResolver(), "airplane_mode_on", 0));
		// Besides the setting, the service must broadcast the airplane-mode change with state
		// true.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(
			i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction()) && i.getBooleanExtra("state", false)));
		assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
		fire(service, A + "NIGHT_STOP");
		assertEquals(0, Settings.System.getInt(app().getContentResolver(), "airplane_mode_on", 0));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	/** The dark dims the screen; readings within 2.5 s of the last brightness change wait until then, and are taken in once. */
	@Test
	public void lightSensorDimsTheScreenInTheDark() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1423112657, true);
		JuiceDatabase.setBoolPref(-1323101744, true);
		JuiceDatabase.setBoolPref(617177059, true);
		JuiceDatabase.setIntPref(-905948230, 3);
		final SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		JuiceDatabase.setBoolPref(914196854, true);
		final Service service = start();
		light(service, sensors, 10000);
		// Baseline dim after a bright reading and a full minute has passed.
		final float bright = service.overlayParams.dimAmount;
		// Both readings arrive with no time passing between them.
		for (float lux : new float[] {1, 100}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {lux}).build());
			Droid.idle(service);
		}
		pass(service, 1000);
		// One second later neither reading has been applied; the delta of 0 demands an exact
		// match.
		assertEquals(bright, service.overlayParams.dimAmount, 0f);
		pass(service, 60000);
		// Once the hold has passed, the dim has risen above the bright baseline.
		assertTrue(service.overlayParams.dimAmount > bright);
	}

	/** The filter shades the screen with the overlay's own colour; the window's dim stays untouched. */
	@Test
	public void brightnessFilterShadesTheScreenInTheDark() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1423112657, true);
		JuiceDatabase.setBoolPref(-1323101744, true);
		JuiceDatabase.setBoolPref(617177059, true);
		JuiceDatabase.setBoolPref(674412297, true);
		JuiceDatabase.setIntPref(-905948230, 3);
		final SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		JuiceDatabase.setBoolPref(914196854, true);
		final Service service = start();
		light(service, sensors, 10000);
		// The second call, at 1 lux, follows a full minute after the bright baseline.
		light(service, sensors, 1);
		// The shade is the alpha of the overlay view's background colour.
		assertTrue(Color.alpha(((ColorDrawable) service.dimmerView.getBackground()).getColor()) > 0);
		assertEquals(0f, service.overlayParams.dimAmount, 0f);
	}

	static void light(Service service, SensorManager sensors, float lux) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] {lux}).build());
		// Sixty seconds is far beyond the 2.5 s hold, so each reading is applied before the caller
		// checks.
		pass(service, 60000);
	}

	/** The app in front, as the activity manager tells it; none without names. The service's own process runs behind. */
	static void foreground(String... packages) {
		final List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		final ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
			android.os.Process.myPid(), new String[] {app().getPackageName()});
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		processes.add(own);
		for (String name : packages) {
			final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			// Each name gets one task whose base activity is name + ".Main".
			task.baseActivity = new ComponentName(name, name + ".Main");
			tasks.add(task);
			// All the named processes share the pid 5000.
			final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 5000, new String[] {name});
			process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			processes.add(process);
		}
		final ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(tasks);
		shadowOf(manager).setProcesses(processes);
	}

	/** Ultimate; a game in the apps' disable list. */
	static void game() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1928363151, true);
		// The disable list stores hashCode values of package names, not the names themselves.
		JuiceDatabase.setIntArrayPref(1453998798, new int[] {"com.example.game".hashCode()});
	}

	@Test
	public void disableAppTurnsDataOffWhileInFront() {
		game();
		final Service service = start();
		foreground("com.example.game");
		// Ten seconds let the worker notice the game in front and schedule the delayed disable
		// fired next.
		pass(service, 10000);
		fire(service, A + "DELAYED_DISABLE");
		assertFalse(data());
		// With no names there are no tasks, and only the service's own process is left running.
		foreground();
		pass(service, 10000);
		assertTrue(data());
	}

	@Test
	public void killedServiceComesBackByItsWatchdogAlarm() {
		final Service service = start();
		// onDestroy is called directly, so Robolectric still holds the instance, and its watchdog
		// alarm must still be scheduled for the fire below.
		service.onDestroy();
		fire(service, A + "SERVICE_CHECK");
		// The alarm restarts the service with a start intent whose action is SERVICE_CHECK.
		final Intent restart = shadowOf(app()).getNextStartedService();
		assertEquals(A + "SERVICE_CHECK", restart.getAction());
		// The old worker is quit here because started is reassigned on the next line, and finish()
		// would no longer reach it.
		service.workerThread.handler.getLooper().quit();
		final Service again = started = Droid.startService(restart);
		pass(again, 5000);
		// The restarted service must again follow the screen, proving it came back fully set up.
		screenOff(again);
		assertFalse(data());
	}

	@Test
	public void deviceShutdownRestoresTheDevice() {
		final Service service = start();
		screenOff(service);
		// Only the main looper is idled: the shutdown has to restore data and sync and stop the
		// service on that thread.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		assertTrue(data());
		assertTrue(sync());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void trafficPutsTheDisableOff() {
		// Zero totals before the start give a known baseline for the traffic check.
		ShadowTrafficStats.setTotalRxBytes(0);
		ShadowTrafficStats.setTotalTxBytes(0);
		final Service service = start();
		send(service, Intent.ACTION_SCREEN_OFF);
		// With 1,000,000 bytes received since the screen went off, the first check keeps data on.
		ShadowTrafficStats.setTotalRxBytes(1000000);
		fire(service, A + "DELAYED_DISABLE");
		assertTrue(data());
		// The second check sees no new bytes since the first, so data goes off.
		fire(service, A + "DELAYED_DISABLE");
		assertFalse(data());
	}

	@Test
	public void bluetoothComesOnForACall() {
		App.level = 3;
		JuiceDatabase.setBoolPref(1951030959, true);
		JuiceDatabase.setBoolPref(-2144565361, true);
		JuiceDatabase.setBoolPref(1876176961, true);
		final Service service = start();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// A ringing call, plus one second on the worker, must switch Bluetooth on.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		pass(service, 1000);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void tetheringKeepsMobileDataOn() {
		final Service service = start();
		screenOff(service);
		app().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED")
			.putStringArrayListExtra("activeArray", new ArrayList<>(Arrays.asList("rndis0"))));
		pass(service, 1000);
		assertTrue(data());
		// The broadcast without the active list ends tethering, so the next delayed disable turns
		// data off.
		app().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
		pass(service, 1000);
		fire(service, A + "DELAYED_DISABLE");
		assertFalse(data());
	}
}
