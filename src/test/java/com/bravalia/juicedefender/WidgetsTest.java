/*
 * Drives the notification and home-screen widgets end to end under Robolectric. Each test seeds
 * preferences, places widgets, starts the Service with start(), then clicks views in the
 * activities that widget or notification PendingIntents launch. run() moves the shadow clock one
 * second at a time so that posted work falls due in order. Results are read back from the shadow
 * telephony data flag, the notification's inflated RemoteViews and the views the shadow
 * AppWidgetManager holds per widget id. Widget tests place their widgets before calling start().
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;
import com.bravalia.juicedefender.system.SystemAddonStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The status notification and its actions, the home-screen widgets configured through
 * their confirm screens and redrawn by the Service, QuickBox, MobileDataBox with TOGGLE_MOBILE_DATA,
 * and the network-mode widget with the system add-on stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * place() binds ids on this shadow, and getViewFor(id) gives the view of that widget's latest
	 * RemoteViews, which the assertions read.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** The store's cache outlives the test's application: the next test starts from its own files. */
	/** Starts the Service switched on, with the custom notification (style 2) and data control, mobile data on. */
	private Service start() {
		// Data starts on, so the tests that expect it off see a real change.
		shadowOf(telephony).setDataEnabled(true);
		JuiceDatabase.setBoolPref(1836207775, true);
		JuiceDatabase.setIntPref(595233003, 2);
		JuiceDatabase.setBoolPref(-460486569, true);
		final Service service = Droid.startService(new Intent(app, Service.class)
			.setAction("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time", System.currentTimeMillis()));
		// Five seconds of device time let the start-up work finish before the caller looks at the
		// notification or widgets.
		run(service, 5);
		return service;
	}

	/** Lets this many seconds pass on the device and runs what falls due on the main thread and the worker. */
	private static void run(Service service, int seconds) {
		for (int i = 0; i < seconds; i++) {
			// Idling before each advance runs what the previous step posted at its due time:
			// run(service, 5) makes six idles and moves the clock five seconds.
			Droid.idle(service);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		}
		// Runs what fell due on the last one-second advance.
		Droid.idle(service);
	}

	/** The launcher binds a widget of this provider (the first one enables the provider) and starts its confirm screen. */
	private int place(Class<?> provider, Class<? extends Activity> confirm, int id) {
		final ComponentName component = new ComponentName(app, provider);
		widgets.bindAppWidgetId(id, component);
		// The enabled broadcast goes explicitly to the provider component, as the first widget of
		// a provider triggers it.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
		ShadowLooper.idleMainLooper();
		// The data widget has no confirm screen, so an update broadcast carrying only this id
		// takes the place of configuration.
		if (confirm == null) {
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		} else {
			final Activity screen = Robolectric.buildActivity(confirm,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
			screen.findViewById(R.id.widgetconfirmbutton).performClick();
			// A launcher keeps a widget only if its configure activity returns RESULT_OK with the
			// same widget id, so both are checked.
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		// Idles again so the update sent by the confirm screen or the broadcast is applied to the
		// widget view.
		ShadowLooper.idleMainLooper();
		return id;
	}

	/** Taps a widget's view and opens the activity its PendingIntent starts. */
	private <T extends Activity> T tap(int id, int viewId, Class<T> box) {
		widgets.getViewFor(id).findViewById(viewId).performClick();
		// getNextStartedActivity removes the activity from the shadow's queue, so each tap sees
		// only its own start; if nothing started, started is null and the test fails on the next
		// line.
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(box.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(box, started).setup().get();
	}

	private View notificationView() {
		// The Service posts its status under id 8941; tests read it after start(), which set the
		// custom style.
		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(8941);
		// Inflates the custom contentView so its TextViews and ImageViews can be read like
		// ordinary views.
		return notification.contentView.apply(app, null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int level(View root, int id) {
		// Widgets are asserted by drawable level, e.g. 1 after mobile data goes off and 2 after it
		// comes back.
		return ((ImageView) root.findViewById(id)).getDrawable().getLevel();
	}

	@Test
	public void quickBoxFromTheNotificationTurnsAllOff() throws Exception {
		JuiceDatabase.setBoolPref(1338512366, true);
		final Service service = start();
		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(8941);
		// Firing the notification's tap intent must open QuickBox, whose option then turns data
		// off with reason "Temporary".
		notification.contentIntent.send();
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickBox.class.getName(), started.getComponent().getClassName());
		final QuickBox box = Robolectric.buildActivity(QuickBox.class, started).setup().get();
		Droid.find(box, 'r', -1895564510, 1).performClick();
		run(service, 5);
		assertFalse(telephony.isDataEnabled());
		assertEquals("Temporary", text(notificationView(), R.id.notifdatareason));
	}

	@Test
	public void quickBoxStartsTheNightScheduledFromQuickBoxOnly() throws Exception {
		JuiceDatabase.setBoolPref(-1751917527, true);
		final Service service = start();
		final QuickBox box = Robolectric.buildActivity(QuickBox.class).setup().get();
		// The night toggle is visible only because of the preference set before start; clicking it
		// shows the night indicator in the notification.
		final View night = Droid.find(box, 'c', "toggleNight");
		assertEquals(View.VISIBLE, night.getVisibility());
		night.performClick();
		run(service, 5);
		assertEquals(View.VISIBLE, notificationView().findViewById(R.id.notifstatenight).getVisibility());
	}

	@Test
	public void statusWidgetsAreConfiguredAndRedrawnOnTheServiceUpdate() throws Exception {
		final int small = place(WidgetProvider.class, WidgetConfirm.class, 7);
		final int wide = place(Widget2x1Provider.class, Widget2x1Confirm.class, 8);
		final Service service = start();
		// Sends the Service's fourth notification action directly; both status widgets must then
		// show the same reason, and the wide one a data level of 1.
		service.notificationIntents[3].send();
		run(service, 5);
		assertEquals("Temporary", text(widgets.getViewFor(small), R.id.widgetreason));
		assertEquals("Temporary", text(widgets.getViewFor(wide), R.id.widget2x1reason));
		assertEquals(1, level(widgets.getViewFor(wide), R.id.widgetdatastate));
	}

	@Test
	public void statusWidgetTapWithoutNotificationOpensTheSettingsForTheLevel() {
		// No Service runs here, so there is no notification, and tapping either widget root opens
		// Launcher.
		tap(place(WidgetProvider.class, WidgetConfirm.class, 7), R.id.widgetroot, Launcher.class);
		tap(place(Widget2x1Provider.class, Widget2x1Confirm.class, 8), R.id.widget2x1root, Launcher.class);
	}

	@Test
	public void dataWidgetTapTurnsMobileDataOffAndGivesItBack() throws Exception {
		final int id = place(DataWidgetProvider.class, null, 9);
		final Service service = start();
		// Option 1 of MobileDataBox turns data off; the widget is redrawn at level 1 after five
		// seconds.
		Droid.find(tap(id, R.id.datawidgetroot, MobileDataBox.class), 'r', 497929868, 1).performClick();
		run(service, 5);
		assertFalse(telephony.isDataEnabled());
		assertEquals(1, level(widgets.getViewFor(id), R.id.datawidgetstate));

		// A second tap starts a new MobileDataBox, since the first start was already taken from
		// the queue; option 0 restores data and level 2.
		Droid.find(tap(id, R.id.datawidgetroot, MobileDataBox.class), 'r', 497929868, 0).performClick();
		run(service, 5);
		assertTrue(telephony.isDataEnabled());
		assertEquals(2, level(widgets.getViewFor(id), R.id.datawidgetstate));
	}

	/** The system add-on is installed (its stand-in answers) and set up; the Service controls the network mode or not. */
	private SystemAddonStandIn addon(boolean control) {
		final PackageInfo addonPackage = new PackageInfo();
		addonPackage.packageName = "com.bravalia.juicedefender.system";
		// Registering the add-on package lets the app find it installed before the Service starts.
		shadowOf(app.getPackageManager()).installPackage(addonPackage);
		JuiceDatabase.setIntPref(1558608648, 100);
		JuiceDatabase.setBoolPref(-794460488, control);
		// The returned object records in its mode field the last mode the app set, which the tests
		// assert.
		return SystemAddonStandIn.register(app);
	}

	@Test
	public void networkModeWidgetSwitchesModeThroughTheAddOn() throws Exception {
		final SystemAddonStandIn addon = addon(true);
		final int id = place(NetworkModeWidgetProvider.class, NetworkModeWidgetConfirm.class, 10);
		// The Service has the add-on on 3G (mode 0); the user asks for 2G.
		final Service service = start();
		// Mode 0 is in place right after start(), before any widget interaction.
		assertEquals(0, addon.mode);
		run(service, 5);
		assertEquals(2, level(widgets.getViewFor(id), R.id.ntwidgetstate));

		final NetworkModeBox box = tap(id, R.id.ntwidgetroot, NetworkModeBox.class);
		Droid.find(box, 'r', -1280188371, 1).performClick();
		run(service, 1);
		// One second after the choice the label shows the pending mode with an ellipsis.
		assertEquals("2G\u2026", text(widgets.getViewFor(id), R.id.ntwidgetmode));
		run(service, 4);
		// After four more seconds the add-on has mode 1, the box has finished and the label drops
		// the ellipsis.
		assertEquals(1, addon.mode);
		assertTrue(box.isFinishing());
		assertEquals("2G", text(widgets.getViewFor(id), R.id.ntwidgetmode));
	}

	@Test
	public void networkModeSwitchWithoutServiceControlEndsWithoutACheck() throws Exception {
		final SystemAddonStandIn addon = addon(false);
		final int id = place(NetworkModeWidgetProvider.class, NetworkModeWidgetConfirm.class, 10);
		final Service service = start();
		final NetworkModeBox box = tap(id, R.id.ntwidgetroot, NetworkModeBox.class);
		Droid.find(box, 'r', -1280188371, 9).performClick();
		run(service, 5);
		// Without Service control the chosen mode 9 still reaches the add-on, the box finishes and
		// the label reads "4G".
		assertEquals(9, addon.mode);
		assertTrue(box.isFinishing());
		assertEquals("4G", text(widgets.getViewFor(id), R.id.ntwidgetmode));
	}
}
