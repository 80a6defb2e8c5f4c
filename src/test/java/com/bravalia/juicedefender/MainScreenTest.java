package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;
import com.bravalia.widgets.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * The settings screen Main, driven through its real views: the intro, the tabs, the tag-bound
 * checkboxes, action rows and range bars, its dialogs, and what it stores or starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<Main> controller;

	/** Opens Main as the launcher does and agrees to the intro when it shows. */
	private Main open() {
		controller = Robolectric.buildActivity(Main.class).setup();
		final Main main = controller.get();
		final View next = main.findViewById(R.id.intronext);
		if (next != null) {
			next.performClick();
		}
		return main;
	}

	/** Opens the given tab by the tab host, as a tab click does, and lays it out. */
	private static Main tab(Main main, int tab) {
		main.tabHost.setCurrentTab(tab);
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The first bound view of this kind under root (a dialog's too), with this handler when one is named. */
	private static View first(View root, char kind, String handler) {
		if (root.getTag() instanceof ViewTag && ((ViewTag) root.getTag()).kind == kind
				&& (handler == null || ((ViewTag) root.getTag()).handler != null && ((ViewTag) root.getTag()).handler.getName().equals(handler))) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			final View found = first(((ViewGroup) root).getChildAt(i), kind, handler);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static boolean alarmSet() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
			.getNextScheduledAlarm() != null;
	}

	/** The intro shows first; agreeing stores the agreement and its deadlines and shows the settings. */
	@Test
	public void introAgreeOrQuit() {
		controller = Robolectric.buildActivity(Main.class).setup();
		final Main main = controller.get();
		assertNull(main.findViewById(R.id.root));
		final long before = System.currentTimeMillis();
		main.findViewById(R.id.intronext).performClick();
		assertTrue(JuiceDatabase.getBool(366921892));
		assertTrue(JuiceDatabase.getLong(-141472613) >= before);
		assertTrue(JuiceDatabase.getLong(2091722256) >= before + 345600000L);
		assertTrue(JuiceDatabase.getLong(1173892944) >= before + 604800000L);
		assertNotNull(main.findViewById(R.id.root));

		JuiceDatabase.setBoolPref(366921892, false);
		JuiceDatabase.setLongPref(-141472613, 0L);
		final Main again = Robolectric.buildActivity(Main.class).setup().get();
		again.findViewById(R.id.introquit).performClick();
		assertTrue(again.isFinishing());
		assertFalse(JuiceDatabase.getBool(366921892));
	}

	/** With the app disabled only the uninstall screen shows; its button asks to remove the stable package (beta) or this one. */
	@Test
	public void uninstallScreen() {
		App.enabled = false;
		Main main = Robolectric.buildActivity(Main.class).create().get();
		main.findViewById(R.id.uninstallbutton).performClick();
		Intent delete = started(main);
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.bravalia.juicedefender", delete.getDataString());

		App.beta = false;
		try {
			main = Robolectric.buildActivity(Main.class).create().get();
			main.findViewById(R.id.uninstallbutton).performClick();
			delete = started(main);
			assertEquals("package:com.bravalia.juicedefender.beta", delete.getDataString());
		} finally {
			App.beta = true;
		}
	}

	/** The tab picked is stored; D-pad moves one tab; Back goes home (tab 1), then leaves. */
	@Test
	public void tabsBackAndDpad() {
		final Main main = tab(open(), 3);
		assertEquals(3, JuiceDatabase.getInt(-1088953476));
		main.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		assertEquals(4, main.tabHost.getCurrentTab());
		assertEquals(4, JuiceDatabase.getInt(-1088953476));
		main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, main.tabHost.getCurrentTab());
		assertFalse(main.isFinishing());
		tab(main, 0).onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
		assertEquals(0, main.tabHost.getCurrentTab());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		main.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}

	/** Choosing a profile and confirming stores it, starts the Service and reopens Main on its layout. */
	@Test
	public void chooseProfile() {
		final Main main = open();
		Droid.find(main, 'r', 1692092679, 4).performClick();
		Droid.find(main, 'r', "doChooseProfile").performClick();
		assertEquals(4, JuiceDatabase.getInt(-309425751));
		final Intent service = shadowOf(main).getNextStartedService();
		assertEquals("com.bravalia.juicedefender.action.SERVICE_USER", service.getAction());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(JuiceDatabase.getBool(1836207775));
		final Intent restart = started(main);
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(Main.class, restart).setup().get().findViewById(R.id.locations));
	}

	/** Edition gating: profile 2 (a Plus control) shows disabled for edition 1, and opening Main moves a stored profile 2 to 3. */
	@Test
	public void freeEditionLeavesProfileTwo() {
		assertFalse(Droid.find(open(), 'r', 1692092679, 2).isEnabled());
		assertTrue(Droid.find(controller.get(), 'r', 1692092679, 3).isEnabled());
		JuiceDatabase.setIntPref(-309425751, 2);
		controller.pause().stop();
		controller.start();
		assertEquals(3, JuiceDatabase.getInt(-309425751));
	}

	/** A tagged checkbox stores its flag, the status text tells of the restart, and leaving registers the Service start. */
	@Test
	public void toggleSettingAndLeave() {
		final Main main = open();
		final View service = Droid.find(main, 'c', 1836207775);
		final View status = Droid.find(main, 'v', "formatStatusService");
		assertEquals("Not running", text(status));
		service.performClick();
		assertTrue(JuiceDatabase.getBool(1836207775));
		assertEquals("Starts when you leave", text(status));
		assertFalse(alarmSet());
		controller.pause().stop();
		assertTrue(alarmSet());
	}

	/** An action row runs its handler, which opens a web page. */
	@Test
	public void actionRowOpensWebPage() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "goWeb").performClick();
		final Intent web = started(main);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.saverapp.example", web.getDataString());
	}

	/** Dragging a range bar stores the value the Service reads and refreshes the label before it. */
	@Test
	public void dragRangeBar() {
		JuiceDatabase.setIntPref(-309425751, 5);
		final Main main = tab(open(), 3);
		final android.widget.CheckBox schedule = (android.widget.CheckBox) Droid.find(main, 'c', -1672335158);
		if (!schedule.isChecked()) {
			schedule.performClick();
		}
		ShadowLooper.idleMainLooper();
		final RangeBar bar = (RangeBar) Droid.find(main, 'b', -234689371);
		final View label = ((ViewGroup) bar.getParent()).getChildAt(((ViewGroup) bar.getParent()).indexOfChild(bar) - 1);
		assertTrue(bar.getWidth() > 0);
		drag(bar, bar.getWidth() / 2f, bar.getWidth());
		assertEquals(3600000, JuiceDatabase.getInt(-234689371));
		assertEquals("Schedule 1h", text(label));
		assertTrue(main.restartService);
	}

	private static void drag(View view, float from, float to) {
		final long t = SystemClock.uptimeMillis();
		final float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** With help hidden, a title click shows its help text and a click on the text hides it. */
	@Test
	public void helpText() {
		final Main main = tab(open(), 0);
		final View showHelp = Droid.find(main, 'c', -338238530);
		assertTrue(((android.widget.CheckBox) showHelp).isChecked());
		showHelp.performClick();
		assertFalse(JuiceDatabase.getBool(-338238530));
		final View title = first(main.tabHost, 't', null);
		final View help = ((ViewGroup) title.getParent()).getChildAt(((ViewGroup) title.getParent()).indexOfChild(title) + 1);
		assertEquals(View.GONE, help.getVisibility());
		title.performClick();
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
	}

	/** A jump row switches to the section's tab. */
	@Test
	public void jumpToSection() {
		JuiceDatabase.setIntPref(-309425751, 5);
		final Main main = open();
		Droid.find(main, 'r', "anchorSchedule").performClick();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(3, main.tabHost.getCurrentTab());
		assertEquals(3, JuiceDatabase.getInt(-1088953476));
	}

	/** A sub-screen opens with its request code; its RESULT_OK makes leaving restart the Service. */
	@Test
	public void subScreenResult() {
		JuiceDatabase.setIntPref(-309425751, 5);
		final Main main = tab(open(), 4);
		Droid.find(main, 'r', "configureApps").performClick();
		final ShadowActivity.IntentForResult apps = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Apps.class.getName(), apps.intent.getComponent().getClassName());
		assertEquals(2, apps.requestCode);
		assertFalse(main.restartService);
		controller.pause().stop();
		assertFalse(alarmSet());
		shadowOf(main).callOnActivityResult(apps.requestCode, Activity.RESULT_OK, null);
		controller.restart().resume().pause().stop();
		assertTrue(alarmSet());
	}

	/** Opens Main on the Advanced profile at the given edition. */
	private Main advanced(int level) {
		JuiceDatabase.setIntPref(-309425751, 5);
		App.level = level;
		return open();
	}

	private static void check(View box, boolean checked) {
		if (((android.widget.CheckBox) box).isChecked() != checked) {
			box.performClick();
		}
	}

	/** Presses a button of the dialog shown last; its listener runs from the main looper. */
	private static void press(int which) {
		dialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View inDialog(String handler) {
		return first(dialog().getWindow().getDecorView(), 'r', handler);
	}

	/** With the system add-on in place, "all bands" checks the three bands; fewer than two turns network-mode switching off. */
	@Test
	public void networkModeBands() {
		JuiceDatabase.setIntPref(1558608648, 100);
		final Main main = tab(advanced(3), 2);
		check(Droid.find(main, 'c', -794460488), true);
		Droid.find(main, 'r', "enableBands").performClick();
		assertTrue(JuiceDatabase.getBool(1532986526) && JuiceDatabase.getBool(1532986557) && JuiceDatabase.getBool(1532986588));
		check(Droid.find(main, 'c', 1532986526), false);
		assertTrue(JuiceDatabase.getBool(-794460488));
		check(Droid.find(main, 'c', 1532986557), false);
		assertFalse(JuiceDatabase.getBool(-794460488));
	}

	/** Without su, root is stored as denied and CPU control stays unavailable; the add-on setup asks for USB debugging first. */
	@Test
	public void rootCpuAndAddonSetup() throws Exception {
		final Main main = tab(advanced(3), 2);
		// As if an earlier grant and CPU probe had succeeded.
		JuiceDatabase.setBoolPref(372922283, true);
		JuiceDatabase.setBoolPref(523657946, true);
		Droid.find(main, 'r', "allowRoot").performClick();
		Droid.find(main, 'r', "setupCPU").performClick();
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertFalse(JuiceDatabase.getBool(372922283));
		assertFalse(JuiceDatabase.getBool(523657946));
		assertEquals(View.GONE, ((View) main.findViewById(R.id.rangecpu).getParent()).getVisibility());

		Droid.find(main, 'r', "setupAosp").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", started(main).getAction());
	}

	/** The home Wi-Fi for the lock timeout is picked from the configured networks. */
	@Test
	public void homeNetwork() {
		final android.net.wifi.WifiConfiguration home = new android.net.wifi.WifiConfiguration();
		home.SSID = "\"Home\"";
		((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
		final Main main = tab(advanced(3), 2);
		check(Droid.find(main, 'c', -1840144704), true);
		Droid.find(main, 'r', "pickHomeNetwork").performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(JuiceDatabase.getBool(969435521));
		assertEquals("Home", JuiceDatabase.getString(127547502));
		assertTrue(text(Droid.find(main, 'v', "formatHomeNetwork")).contains("Home"));
	}

	/** An SMS password of more than 3 characters enables the SMS receiver, which asks the Service for data when that SMS comes. */
	@Test
	public void smsPassword() {
		final Main main = tab(advanced(1), 2);
		Droid.find(main, 'c', -337223825).performClick();
		((android.widget.EditText) dialog().findViewById(R.id.smspassword)).setText("How are you?");
		inDialog("confirmPassword").performClick();
		assertEquals("How are you?", JuiceDatabase.getString(109566240));
		final android.content.ComponentName receiver = new android.content.ComponentName(main, SmsReceiver.class);
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			main.getPackageManager().getComponentEnabledSetting(receiver));

		// A GSM SMS-DELIVER whose text is "How are you?".
		final byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
			.setComponent(receiver).putExtra("pdus", new Object[] {pdu}));
		ShadowLooper.idleMainLooper();
		final java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.bravalia.juicedefender.action.MMS_RECEIVER", sent.get(sent.size() - 1).getAction());
	}

	private static byte[] hex(String hex) {
		final byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** With network location off, "Enable it" opens the location settings; the restart the click made is kept. */
	@Test
	public void networkLocationKeepsRestart() {
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
		final Main main = tab(advanced(3), 4);
		Droid.find(main, 'c', 888391148).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.intent.getAction());
		controller.pause().stop();
		shadowOf(main).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
		controller.restart().resume().pause().stop();
		assertTrue(JuiceDatabase.getBool(888391148));
		assertTrue(alarmSet());
	}

	/** Forgetting API clients empties both lists and the status. */
	@Test
	public void forgetApiClients() {
		JuiceDatabase.setStringArrayPref(-1702478442, new String[] {"com.example.client"});
		JuiceDatabase.setIntPref(497929868, 2);
		final Main main = tab(advanced(1), 0);
		Droid.find(main, 'r', 321617016, 1).performClick();
		Droid.find(main, 'r', "clearApiHooks").performClick();
		assertEquals(0, JuiceDatabase.getStringArray(-1702478442).length);
		assertEquals(0, JuiceDatabase.getInt(497929868));
	}

	/** Resetting the schedule group restores its defaults. */
	@Test
	public void resetScheduleGroup() {
		final Main main = tab(advanced(3), 3);
		JuiceDatabase.setBoolPref(1162632897, false);
		Droid.find(main, 'r', "resetScheduleControls").performClick();
		assertTrue(JuiceDatabase.getBool(1162632897));
	}

	/** The full log shows when chosen; "send log" opens the e-mail chooser with the log. */
	@Test
	public void logShowAndSend() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'c', -511229355).performClick();
		final View debug = Droid.find(main, 'c', 547817489);
		debug.performClick();
		assertTrue(JuiceDatabase.getBool(547817489));
		assertTrue(((android.widget.CheckBox) debug).isChecked());
		final TextView full = (TextView) main.findViewById(R.id.fulllog);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertTrue(full.getText().toString().contains("initialization"));
		Droid.find(main, 'r', "sendLog").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		final Intent chooser = started(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("initialization"));
	}

	/** A device report goes to its form. */
	@Test
	public void deviceReport() {
		final Main main = tab(advanced(1), 0);
		ReportForm.submitted.clear();
		Droid.find(main, 'r', "sendReportApnMethod").performClick();
		assertEquals("dHFLQlNCdUtCYTliUE81Rmc0WnItMGc6MQ", ReportForm.submitted.get(0).formKey);
	}

	/** "Sure" in the rate prompt opens this app's market page and stops the prompt. */
	@Test
	public void rateOnMarket() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "rateOnMarket").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(JuiceDatabase.getBool(-938102371));
		assertTrue(started(main).getDataString().endsWith("com.bravalia.juicedefender.beta"));
	}

	/** The edition comparison offers Plus on the market. */
	@Test
	public void compareAndGetPlus() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "compareFeatures").performClick();
		inDialog("getPlus").performClick();
		final String market = started(main).getDataString();
		assertTrue(market, market.contains("com.bravalia.juicedefender.plus"));
		assertTrue(Analytics.records.toString(), Analytics.records.toString().contains("getplus/manual/compare"));
	}

	/** Share and brag send their text to a chooser. */
	@Test
	public void shareAndBrag() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "spreadTheWord").performClick();
		Intent send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://saverapp.example"));
		JuiceDatabase.setIntPref(109757599, 250);
		Droid.find(main, 'r', "brag").performClick();
		send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("x2.50"));
	}

	/** Companion apps open on the market, and the plotter once installed is no longer offered; the task-killer and AutoKiller flags follow the installed packages. */
	@Test
	public void companionAppsAndKillers() {
		final org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		final android.content.pm.PackageInfo autokiller = new android.content.pm.PackageInfo();
		autokiller.packageName = "com.rs.autokiller";
		packages.installPackage(autokiller);
		final Main main = tab(open(), 0);
		assertTrue(JuiceDatabase.getBool(-1009901292));
		Droid.find(main, 'r', "getPlotter").performClick();
		assertEquals("market://details?id=com.bravalia.juiceplotter", started(main).getDataString());
		packages.deletePackage("com.rs.autokiller");
		final android.content.pm.PackageInfo plotter = new android.content.pm.PackageInfo();
		plotter.packageName = "com.bravalia.juiceplotter";
		packages.installPackage(plotter);
		controller.pause().stop();
		controller.restart();
		assertFalse(JuiceDatabase.getBool(-1009901292));
		controller.resume();
		assertEquals(View.GONE, Droid.find(main, 'r', "getPlotter").getVisibility());
	}

	/** The language switch is stored and the screen rebuilt; refreshing interfaces re-detects the data method. */
	@Test
	public void languageAndInterfaces() {
		final Main main = tab(advanced(1), 0);
		final View root = main.findViewById(R.id.root);
		final boolean english = JuiceDatabase.getBool("language".hashCode());
		Droid.find(main, 'r', "doSetLanguage").performClick();
		assertEquals(!english, JuiceDatabase.getBool("language".hashCode()));
		assertTrue(root != main.findViewById(R.id.root));
		JuiceDatabase.setIntPref(1443207723, 0);
		tab(main, 0);
		Droid.find(main, 'r', "refreshInterface").performClick();
		assertTrue(JuiceDatabase.getInt(1443207723) > 0);
	}

	/** After the process restarts, a fresh install is not shown as "updated". */
	@Test
	public void freshInstallNotUpdated() {
		open();
		controller.pause().stop().destroy();
		JuiceDatabase.clearPrefCache();
		open();
		assertFalse(JuiceDatabase.getBool(1816105041));
	}

	/** The weekend summary with no day chosen still shows the weekend schedule. */
	@Test
	public void weekendSummaryWithoutDays() {
		final Main main = tab(advanced(3), 3);
		check(Droid.find(main, 'c', -2018125645), true);
		check(Droid.find(main, 'c', 433384508), true);
		for (int day : new int[] {113022142, 113016190, 113023094, 113025480, 113022707, 113009551, 113021528}) {
			check(Droid.find(main, 'c', day), false);
		}
		final View weekend = first(main.tabHost.getChildAt(3), 'v', "formatStatusSchedulesWeekend");
		final String schedule = text(first((View) weekend.getParent(), 'v', "formatStatusSchedules"));
		assertTrue(schedule.startsWith("Schedule"));
		assertEquals(schedule, text(weekend));
	}

	/** While a brightness thumb is dragged out of its zone, the label shows the value stored. */
	@Test
	public void brightnessLabelDuringDrag() {
		final Main main = tab(advanced(3), 2);
		check(Droid.find(main, 'c', -1323101744), true);
		final RangeBar bar = (RangeBar) Droid.find(main, 'b', -767243167);
		final ViewGroup parent = (ViewGroup) bar.getParent();
		final View label = parent.getChildAt(parent.indexOfChild(bar) - 1);
		main.rangeListener.onValuesChanged(bar, new int[] {2, 3, 16}, true);
		assertEquals(7, JuiceDatabase.getInt(-767243177));
		assertEquals("Auto minimum -40%, maximum 25%, minimum 90%", text(label));
		main.rangeListener.onTrackingStopped(bar);
		assertEquals("Auto minimum -40%, maximum 25%, minimum 90%", text(label));
	}

	/** A known Wi-Fi location is listed; it can be set ignored and viewed on the map screen. */
	@Test
	public void knownLocations() {
		final android.location.Location cell = new android.location.Location("network");
		cell.setLatitude(48.1);
		cell.setLongitude(11.5);
		cell.setAccuracy(800);
		final android.location.Location wifi = new android.location.Location("network");
		wifi.setLatitude(48.1001);
		wifi.setLongitude(11.5001);
		wifi.setAccuracy(40);
		JuiceDatabase.saveLocation(new KnownLocation(cell, wifi, "HomeNet", "HomeNet"));
		JuiceDatabase.loadLocations();
		JuiceDatabase.setIntPref(-309425751, 4);
		final Main main = open();
		final TextView section = (TextView) main.findViewById(R.id.locsection);
		assertTrue(text(section).startsWith("HomeNet"));
		Droid.find(main, 'c', "configurelocation".hashCode(), 1).performClick();
		Droid.find(main, 'r', "ignoreLocation").performClick();
		assertTrue(((KnownLocation) JuiceDatabase.getLocations().get(0)).isIgnored());
		assertTrue(text(main.findViewById(R.id.locsection)).contains(main.getString(R.string.ignoredtitle)));

		Droid.find(main, 'c', "configurelocation".hashCode(), 1).performClick();
		Droid.find(main, 'r', "viewLocation").performClick();
		final ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MapLocation.class.getName(), map.intent.getComponent().getClassName());
		assertEquals(4, map.requestCode);
		assertEquals(0, map.intent.getIntExtra("index", -1));
	}

	/** The automatic rate prompt comes when due ("Nah" stops it); then edition 1 gets the upgrade dialog, which "No thanks" puts off. */
	@Test
	public void automaticPrompts() {
		open();
		final long now = System.currentTimeMillis();
		JuiceDatabase.setIntPref(109757599, 200);
		JuiceDatabase.setBoolPref(1836207775, true);
		JuiceDatabase.setLongPref(2091722256, now - 1000L);
		JuiceDatabase.setLongPref(1173892944, now - 1000L);
		JuiceDatabase.setLongPref(1698226268, now - 2 * 86400000L);
		controller.pause().stop();
		controller.restart().resume();
		assertEquals(controller.get().getString(R.string.pleaseratepromptauto), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(JuiceDatabase.getBool(-938102371));

		JuiceDatabase.setLongPref(1698226268, now - 600000L);
		controller.pause().stop();
		controller.restart().resume();
		assertTrue(Analytics.records.toString(), Analytics.records.toString().contains("upgrade/auto"));
		inDialog("dismissUpgrade").performClick();
		assertFalse(dialog().isShowing());

		// Opened again 6 minutes later: "No thanks" has put the dialog off for 20 days.
		Analytics.records.clear();
		JuiceDatabase.setLongPref(1698226268, now - 360000L);
		open();
		assertFalse(Analytics.records.toString(), Analytics.records.toString().contains("upgrade/auto"));
	}

	/** Closing the comparison by Back clears it, so a later purchase counts as direct. */
	@Test
	public void compareClosedByBack() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "compareFeatures").performClick();
		dialog().cancel();
		ShadowLooper.idleMainLooper();
		assertNull(main.compareDialog);
		assertTrue(Analytics.records.toString().contains("compare/cancel"));
		Droid.find(main, 'r', "getUltimate").performClick();
		assertTrue(Analytics.records.toString().contains("getultimate/manual/direct"));
	}

	/** The forced add-on setup asks twice; without su it fails and offers to e-mail the log. */
	@Test
	public void forcedAddonSetupFails() throws Exception {
		android.provider.Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
			android.provider.Settings.Secure.ADB_ENABLED, 1);
		JuiceDatabase.setIntPref(1558608648, 20);
		final Main main = tab(advanced(3), 2);
		Droid.find(main, 'r', "setupAosp").performClick();
		assertEquals(main.getString(R.string.setupaospforcedprompt), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(JuiceDatabase.getBool(941860740));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(JuiceDatabase.getBool(941860740));
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.setupaospsendlog), shadowOf(dialog()).getMessage().toString());
		assertEquals(20, JuiceDatabase.getInt(1558608648));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CHOOSER, started(main).getAction());
	}

	/** In profile 3 the home tab sums up the apps' rules (a paid edition's feature), four names a group at most. */
	@Test
	public void appsRuleStatus() {
		final int[] apps = new int[5];
		for (int i = 0; i < apps.length; i++) {
			apps[i] = ("app" + i).hashCode();
			Prefs.set(apps[i], "App" + i);
		}
		App.level = 2;
		Prefs.set(-309425751, 3);
		Prefs.setFlag(1928363151, true);
		Prefs.putInts(-751669027, apps);
		Prefs.putInts(1453998798, new int[] {apps[0]});
		assertEquals("Enable: App0, App1, App2, App3... Disable: App0", text(Droid.find(open(), 'v', "formatExtremeApps")));
	}

	/** Customize (profile 4): each setting that the screen offers on the settings tabs is as the user left it when Main opens again. */
	@Test
	public void customizeSettingsStay() {
		JuiceDatabase.setIntPref(-309425751, 4);
		final Main main = open();
		final java.util.Map<Integer, Integer> chosen = new java.util.HashMap<>();
		for (int t = 2; t < main.tabHost.getChildCount(); t++) {
			click(tab(main, t).tabHost.getChildAt(t), chosen);
		}
		assertFalse(chosen.isEmpty());
		controller.pause().stop();
		controller.start();
		for (java.util.Map.Entry<Integer, Integer> setting : chosen.entrySet()) {
			assertEquals("key " + setting.getKey(), setting.getValue(), (Integer) JuiceDatabase.getInt(setting.getKey()));
		}
	}

	/** Clicks each shown and enabled checkbox under view that runs no handler, and keeps what it stored. */
	private static void click(View view, java.util.Map<Integer, Integer> chosen) {
		if (view.getTag() instanceof ViewTag && ((ViewTag) view.getTag()).kind == 'c' && ((ViewTag) view.getTag()).handler == null
				&& view.isShown() && view.isEnabled()) {
			view.performClick();
			final int key = Droid.key(((ViewTag) view.getTag()).conditions[0]);
			chosen.put(key, JuiceDatabase.getInt(key));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			click(((ViewGroup) view).getChildAt(i), chosen);
		}
	}

	/** The data method chosen in the advanced settings stays when the Service starts again. */
	@Test
	public void chosenDataMethodStays() {
		Droid.find(tab(advanced(3), 2), 'r', 1443207723, 2).performClick();
		controller.pause().stop();
		ServiceJobsTest.start();
		ServiceJobsTest.finish();
		assertEquals(2, JuiceDatabase.getInt(1443207723));
	}

	/** Tabs by touch: a swipe towards the left shows the next tab, towards the right the one before; each is stored. */
	@Test
	public void swipeTabs() {
		final Main main = open();
		drag(main.tabHost, 50, 250);
		assertEquals(0, JuiceDatabase.getInt(-1088953476));
		for (int t = 1; t < main.tabHost.getChildCount(); t++) {
			drag(main.tabHost, 250, 50);
			assertEquals(t, JuiceDatabase.getInt(-1088953476));
		}
	}

	/** The interactive training switch beside the app triggers: with it on, an app not yet trained in front starts AppTraining. */
	@Test
	public void interactiveTrainingSwitch() {
		ServiceJobsTest.prepare();
		final Main main = tab(advanced(3), 4);
		check(Droid.find(main, 'c', 1928363151), true);
		check(Droid.find(main, 'c', -716357300), true);
		controller.pause().stop();
		JuiceDatabase.setIntArrayPref(-2031133100, new int[] {"com.example.news".hashCode()});
		ServiceJobsTest.foreground("com.example.news");
		ServiceJobsTest.start();
		ServiceJobsTest.finish();
		assertEquals(AppTraining.class.getName(), shadowOf(ServiceJobsTest.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
