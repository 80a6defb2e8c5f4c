package com.bravalia.juicedefender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

/**
 * The data store's faults: what survives a restart of the process, the juice score from the
 * recorded events, the log kept at start-up, and the daily report's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private static final long HOUR = 3600000L;

	/** A new process: the store's caches are gone and the App starts again on the same files. */
	static void restart() {
		JuiceDatabase.flushStats();
		JuiceDatabase.closeDatabase();
		JuiceDatabase.clearPrefCache();
		((App) RuntimeEnvironment.getApplication()).onCreate();
	}

	static KnownLocation location(String bssid, String ssid) {
		final Location fix = new Location("network");
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(60);
		fix.setTime(System.currentTimeMillis());
		return new KnownLocation(fix, fix, bssid, ssid);
	}

	/** The score as the Service and Main read it, after the recorded events. */
	private static int score() {
		JuiceDatabase.setLongPref(2031771593, 0L);
		JuiceDatabase.calculateStats();
		return JuiceDatabase.getInt(109757599);
	}

	@Before
	public void freshInstall() {
		// The sandbox keeps the store's statics between tests; start as a fresh install.
		restart();
	}

	@Test
	public void secondStartKeepsLocationsAndStats() {
		JuiceDatabase.saveLocation(location("00:11:22:33:44:55", "home"));
		JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, true, System.currentTimeMillis() - 10 * HOUR);
		restart();
		assertEquals(1, JuiceDatabase.getLocations().size());
		assertEquals(16, new File(RuntimeEnvironment.getApplication().getFilesDir(), "stats.txt").length());
	}

	@Test
	public void statsGoOnAfterAWriteFails() throws Exception {
		final File stats = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stats.txt");
		// Storage that refuses the writes, as a full one does.
		((RandomAccessFile) ReflectionHelpers.getStaticField(JuiceDatabase.class, "statsAccess")).close();
		ReflectionHelpers.setStaticField(JuiceDatabase.class, "statsAccess", new RandomAccessFile(stats, "r"));
		for (int i = 0; i < 10; i++) {
			JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, i % 2 == 0, System.currentTimeMillis() - 10 * HOUR);
		}
		restart();
		JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, true, System.currentTimeMillis());
		restart();
		assertEquals(16, stats.length());
	}

	@Test
	public void scoreCountsTheFirstEventAndProcessingRanges() {
		final long now = System.currentTimeMillis();
		// Wi-Fi off for 5 of the last 10 hours: + 5 * 35 / 10; the worker's hour of processing: - 25 / 10.
		JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, true, now - 10 * HOUR);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, false, now - 5 * HOUR);
		final Service service = ServiceJobsTest.begin();
		service.workerThread.lastRunTime = HOUR;
		ServiceJobsTest.pass(service, 5000);
		ServiceJobsTest.finish();
		assertEquals(115, score());
	}

	@Test
	public void startKeepsEveryLogLine() throws Exception {
		JuiceDatabase.flushLog();
		final List<String> before = Files.readAllLines(JuiceDatabase.getLogFile().toPath());
		restart();
		JuiceDatabase.flushLog();
		final List<String> after = Files.readAllLines(JuiceDatabase.getLogFile().toPath());
		assertEquals(before, after.subList(0, before.size()));
		assertFalse(after.contains(""));
	}

	@Test
	public void dailyReportSendsTheStoredCheckCode() {
		JuiceDatabase.setLongPref(-141472613, System.currentTimeMillis() - 10 * 24 * HOUR);
		// A refused check's code, as ServiceWorker.onEvent stores it.
		JuiceDatabase.setLongPref(1236551224, 8L);
		Analytics.records.clear();
		JuiceDatabase.setBoolPref(1836207775, true);
		App.level = 2;
		try {
			assertNotNull(Droid.startService(new Intent(RuntimeEnvironment.getApplication(), Service.class)
				.setAction("com.bravalia.juicedefender.action.SERVICE_USER")));
		} finally {
			App.level = 1;
		}
		assertTrue(Analytics.records.toString(), Analytics.records.contains("version/ntt/0-8"));
	}
}
