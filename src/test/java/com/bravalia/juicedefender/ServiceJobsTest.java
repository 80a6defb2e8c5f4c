package com.bravalia.juicedefender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The Service's jobs, started as Android starts them: the user's start intent, broadcasts to the
 * receiver it registers, its alarms fired, and the device checked as Robolectric's shadows show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The device as the user left it: mobile data and auto-sync on. The service is set as Main
	 * sets it: the custom status notification, sync apart from data. The APK-signature check
	 * cannot pass on an unsigned test build; its result is set here, as it would be on a signed one.
	 */
	@Before
	public void device() {
		ShadowLog.stream = System.out;
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		JuiceDatabase.setIntPref(595233003, 2);
		JuiceDatabase.setBoolPref(1817564813, false);
		JuiceDatabase.setLongPref(-1927551577, 1L);
	}

	/** Switches the service on as Main does and starts it by the user's intent. */
	private Service start() {
		JuiceDatabase.setBoolPref(1836207775, true);
		final Service service = Droid.startService(new Intent(A + "SERVICE_USER").putExtra("time", System.currentTimeMillis()));
		pass(service, 5000);
		return service;
	}

	/** Lets time pass on the worker and the main thread. */
	private static void pass(Service service, long ms) {
		shadowOf(service.workerThread.handler.getLooper()).idleFor(Duration.ofMillis(ms));
		Droid.idle(service);
	}

	private void send(Service service, String action) {
		app.sendBroadcast(new Intent(action));
		Droid.idle(service);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the app's alarm of this action, as the alarm service does when it is due. */
	private void fire(Service service, String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms().fireAlarm(alarm);
				Droid.idle(service);
				return;
			}
		}
		throw new AssertionError("No alarm " + action);
	}

	private boolean data() {
		return ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
	}

	private static final String A = "com.bravalia.juicedefender.action.";

	private boolean sync() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8941);
	}

	/** The device's user turns the screen off; the traffic-check alarm that follows fires. */
	private void screenOff(Service service) {
		send(service, Intent.ACTION_SCREEN_OFF);
		fire(service, A + "DELAYED_DISABLE");
	}

	private void screenOn(Service service) {
		send(service, Intent.ACTION_SCREEN_ON);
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
		service.onStartCommand(new Intent(A + "SERVICE_USER").putExtra("time", System.currentTimeMillis()), 0, 2);
		ShadowLooper.idleMainLooper();
		assertTrue(data());
		assertTrue(sync());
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
		fire(service, A + "SCHEDULE_STOP");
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
		send(service, Intent.ACTION_POWER_CONNECTED);
		pass(service, 5000);
		assertTrue(data());
	}

	@Test
	public void notificationTapTurnsConnectionsOffAndBack() throws Exception {
		JuiceDatabase.setBoolPref(640507320, true);
		final Service service = start();
		assertEquals(A + "NOTIFICATION_DISABLE", shadowOf(notification().contentIntent).getSavedIntent().getAction());
		notification().contentIntent.send();
		Droid.idle(service);
		assertFalse(data());
		assertEquals(app.getString(com.bravalia.juicedefender.beta.R.string.connectivitydisabled), ((TextView) notification().contentView
			.apply(app, null).findViewById(com.bravalia.juicedefender.beta.R.id.notifaction)).getText().toString());
		notification().contentIntent.send();
		Droid.idle(service);
		assertTrue(data());
	}
}
