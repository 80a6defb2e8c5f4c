/*
 * Walks the app's first run and prints what each stage shows. The manifest's launcher activity is
 * built and clicked past its intro to a profile, then built again to show the settings screen. The
 * next scheduled alarm's saved intent is handed to Droid.startService, and the status notification
 * under id 8941 must exist. print goes depth first through each view tree and writes the text of
 * visible TextViews, so the output reads as each screen's text.
 */
package com.bravalia.juicedefender;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher activity from the manifest is created, started and resumed and its
 * first screen printed; agreeing and switching the service on (as a user does) lets the app
 * register the Service's start, which runs from its intent; its status notification is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the test follows whichever activity
		// the manifest marks as the launcher.
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		final Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		// setup creates, starts and resumes the activity and makes it visible.
		final ActivityController<Activity> main = Robolectric.buildActivity(launcher, launch).setup();
		System.out.println("== " + launcher.getSimpleName() + ", first screen:");
		print(main.get().getWindow().getDecorView());

		main.get().findViewById(com.bravalia.juicedefender.beta.R.id.intronext).performClick();
		Droid.find(main.get(), 'c', 1836207775).performClick();
		// The Advanced profile, then its status notification style.
		Droid.find(main.get(), 'r', 1692092679, 5).performClick();
		Droid.find(main.get(), 'r', "doChooseProfile").performClick();
		// The first instance is torn down fully and a fresh one is built from the same intent
		// after the choices are made.
		main.pause().stop().destroy();
		final ActivityController<Activity> advanced = Robolectric.buildActivity(launcher, launch).setup();
		((com.bravalia.widgets.TabHost) advanced.get().findViewById(com.bravalia.juicedefender.beta.R.id.root)).setCurrentTab(0);
		Droid.find(advanced.get(), 'r', 595233003, 2).performClick();
		System.out.println("== After agreeing and choosing the Advanced profile, the settings screen:");
		print(advanced.get().getWindow().getDecorView());
		advanced.pause().stop();

		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// getNextScheduledAlarm returns null when no alarm is pending, and the test then fails on
		// .operation.
		final Intent start = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		final Service service = Droid.startService(start);
		final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(8941);
		assertNotNull(notification);
		System.out.println("== Service started by " + start.getAction() + ", status notification:");
		print(notification.contentView.apply(app, null));
		// Runs whatever is still posted to the main looper before the test ends.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns at any view that is not VISIBLE, so hidden subtrees are skipped whole. TextViews
	 * with text print indented by two spaces, and groups recurse into their children in child
	 * order.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
