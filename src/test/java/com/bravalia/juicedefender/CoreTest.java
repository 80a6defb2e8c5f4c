package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The core classes at work: the App's start-up and licence state, the settings backup, the CPU
 * probe, crash capture, the learned locations and sync accounts in the store, and the Service's
 * daily report and status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private static final String BSSID = "00:11:22:33:44:55";

	@Before
	public void freshInstall() {
		// A new process has no crash handler yet; the sandbox keeps the last test's one.
		Thread.setDefaultUncaughtExceptionHandler(null);
		DataStoreTest.restart();
	}

	/** The settings screen as the launcher opens it, the intro agreed to. */
	private static ActivityController<Main> main(Intent intent) {
		final ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
		if (main.get().findViewById(R.id.intronext) != null) {
			main.get().findViewById(R.id.intronext).performClick();
		}
		return main;
	}

	private static Intent launch() {
		return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Main.class);
	}

	/** The same after choosing the Advanced profile, opened on the given tab. */
	private static Main advanced(int tab) {
		final ActivityController<Main> main = main(launch());
		Droid.find(main.get(), 'r', 1692092679, 5).performClick();
		Droid.find(main.get(), 'r', "doChooseProfile").performClick();
		main.pause().stop().destroy();
		final Main advanced = Robolectric.buildActivity(Main.class, launch()).setup().get();
		((com.bravalia.widgets.TabHost) advanced.findViewById(R.id.root)).setCurrentTab(tab);
		return advanced;
	}

	private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	@Test
	public void startStoresTheSetupVersionTheServiceNeeds() {
		assertTrue(App.initialized);
		assertEquals(27, JuiceDatabase.getInt(789482427));
		assertEquals(1, App.level);
	}

	@Test
	public void backupThenRestoreBringsBackAChangedSetting() {
		final Main main = advanced(0);
		// The full log shown instead of the short one.
		Droid.find(main, 'c', -511229355).performClick();
		assertTrue(JuiceDatabase.getBool(-511229355));
		Droid.find(main, 'r', "backupSettings").performClick();
		Droid.find(main, 'c', -511229355).performClick();
		assertFalse(JuiceDatabase.getBool(-511229355));
		// "Restore" opens the two restore choices.
		Droid.find(main, 'r', 814329357, 1).performClick();
		Droid.find(main, 'r', "restoreSettings").performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(JuiceDatabase.getBool(-511229355));
		assertTrue(SettingsBackup.getLastBackupTime(main) > 0);
	}

	@Test
	public void deviceReportScreenShowsTheDevice() {
		final Main main = advanced(0);
		Droid.find(main, 'r', "sendReportIGT").performClick();
		final IGT report = Robolectric.buildActivity(IGT.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final CharSequence text = ((TextView) ((ViewGroup) report.findViewById(android.R.id.content)).getChildAt(0)).getText();
		assertTrue(text.toString(), text.toString().contains("Model: " + Build.MODEL));
	}

	@Test
	public void refusedLicenceCheckLeavesTheFreeEdition() throws Exception {
		// A licence stored as valid until tomorrow: the level read from it is Ultimate.
		JuiceDatabase.setLongPref(1171183387, System.currentTimeMillis() + 86400000L);
		LicenceServer.requests.clear();
		final ActivityController<Main> main = main(launch().putExtra("check", true));
		assertEquals(3, App.level);
		await(() -> App.pendingCallback == null);
		assertEquals(1, LicenceServer.requests.size());
		assertEquals(LicenceServer.REFUSED, JuiceDatabase.getInt(-793063701));
		main.pause().stop().start();
		assertEquals(1, App.level);
	}

	@Test
	public void crashIsWrittenToTheLog() throws Exception {
		final Thread thread = new Thread(() -> {
			throw new IllegalStateException("worker crashed");
		});
		thread.start();
		thread.join();
		assertTrue(JuiceDatabase.getLog(250, true).toString().contains("IllegalStateException: worker crashed"));
	}

	@Test
	public void learnedLocationIsKeptTrainedAndIgnoredFromTheList() {
		// As the worker stores a new location: saved, then the list reloaded.
		final KnownLocation learned = DataStoreTest.location(BSSID, "home");
		learned.addCellId(4711);
		JuiceDatabase.saveLocation(learned);
		JuiceDatabase.refreshLocations();
		assertSame(JuiceDatabase.getLocation(0), JuiceDatabase.findLocation(BSSID));
		assertFalse(JuiceDatabase.allLocationsTrained());

		DataStoreTest.restart();
		final Main main = advanced(1);
		assertEquals("home", JuiceDatabase.getLocation(0).getNetworkName());
		// Its configuration, the training switch and the confirmation.
		main.findViewById(R.id.locconfigure).performClick();
		main.findViewById(R.id.loctrain).performClick();
		main.findViewById(R.id.loctrainconfirm).performClick();
		assertTrue(JuiceDatabase.allLocationsTrained());
		assertTrue(JuiceDatabase.findLocation(BSSID).isTrained());

		// Ignored from the list: its cell no longer counts as known.
		assertTrue(JuiceDatabase.isKnownCell(4711));
		main.findViewById(R.id.locconfigure).performClick();
		main.findViewById(R.id.locignored).performClick();
		assertFalse(JuiceDatabase.isKnownCell(4711));
	}

	@Test
	public void syncAccountScheduleIsKept() {
		final int app = "com.example.mail".hashCode();
		final List<SyncAccount> accounts = new ArrayList<SyncAccount>();
		accounts.add(new SyncAccount("com.example.mail.provider", new Account("me@example.com", "com.example"), 900000L,
			new int[] {app}));
		JuiceDatabase.saveSyncAccounts(accounts);
		JuiceDatabase.markSynced(JuiceDatabase.getAppSyncAccounts(app)[0], 1700000000000L);

		DataStoreTest.restart();
		final SyncAccount kept = JuiceDatabase.getAppSyncAccounts(app)[0];
		assertEquals(accounts.get(0).id, kept.id);
		assertEquals(900000L, kept.interval);
		assertEquals(1700000000000L, kept.lastSync);
	}

	@Test
	public void serviceStartReportsTheDayAndOpensTheEditionsScreen() {
		final Context app = RuntimeEnvironment.getApplication();
		// Switched on, with a status notification.
		JuiceDatabase.setBoolPref(1836207775, true);
		JuiceDatabase.setIntPref(595233003, 2);
		Analytics.records.clear();
		Droid.startService(new Intent(app, Service.class).setAction("com.bravalia.juicedefender.action.SERVICE_USER"));
		assertTrue(Analytics.records.toString(), Analytics.records.contains("version/Active/1b"));
		assertTrue(JuiceDatabase.getLong(2032634997) > 0);
		final Intent opens = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(8941).contentIntent).getSavedIntent();
		assertEquals(Launcher.class.getName(), opens.getComponent().getClassName());
	}

}
