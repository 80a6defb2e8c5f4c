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

import org.junit.After;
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

	@After
	public void forgetStore() {
		// The preference cache is static; the next test's app starts on an empty store.
		JuiceDatabase.clearPrefCache();
		App.level = 1;
		App.enabled = true;
	}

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

	/** J1: the intro shows first; agreeing stores the agreement and its deadlines and shows the settings. */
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

	/** J2: with the app disabled only the uninstall screen shows; its button asks to remove the stable package (beta) or this one. */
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

	/** J3: the tab picked is stored; D-pad moves one tab; Back goes home (tab 1), then leaves. */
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

	/** J4: choosing a profile and confirming stores it, starts the Service and reopens Main on its layout. */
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

	/** Edition 1 cannot keep profile 2: opening Main moves it to 3. */
	@Test
	public void freeEditionLeavesProfileTwo() {
		open();
		JuiceDatabase.setIntPref(-309425751, 2);
		controller.pause().stop();
		controller.start();
		assertEquals(3, JuiceDatabase.getInt(-309425751));
	}

	/** J5 and J31: a tagged checkbox stores its flag, the status text tells of the restart, and leaving registers the Service start. */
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

	/** J6 and J27: an action row runs its handler, which opens a web page. */
	@Test
	public void actionRowOpensWebPage() {
		final Main main = tab(open(), 0);
		Droid.find(main, 'r', "goWeb").performClick();
		final Intent web = started(main);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.saverapp.example", web.getDataString());
	}

	/** J7: dragging a range bar stores the value the Service reads and refreshes the label before it. */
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

	/** J8: with help hidden, a title click shows its help text and a click on the text hides it. */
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

	/** J10: a jump row switches to the section's tab. */
	@Test
	public void jumpToSection() {
		JuiceDatabase.setIntPref(-309425751, 5);
		final Main main = open();
		Droid.find(main, 'r', "anchorSchedule").performClick();
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(3, main.tabHost.getCurrentTab());
		assertEquals(3, JuiceDatabase.getInt(-1088953476));
	}

	/** J11: a sub-screen opens with its request code; its RESULT_OK makes leaving restart the Service. */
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
}
