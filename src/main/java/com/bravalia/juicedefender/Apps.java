/*
 * Shows the launchable apps with their stored rules and writes the edits back. A background thread
 * builds the entries with loadEntries, and the UI thread appends them after the help placeholder
 * and marks the list loaded. onPause saves only after that; save rewrites all nine lists through
 * saveSorted, which AppTraining also uses for single-app changes.
 */
package com.bravalia.juicedefender;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.bravalia.juicedefender.beta.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Per-app rules for the launchable apps. The rules are stored as sorted lists of package-name
 * hashes, which ServiceWorker.loadApps reads and binary-searches; each ruled app's label is stored
 * under its hash. Started by Main with request code 2; RESULT_OK after any edit.
 */
public final class Apps extends ListActivity {
	/** The list pref of each choice 0 to 4. */
	static final int[] CHOICE_PREFS = {-2031133100, -751669027, -1318634170, 1453998798, -624710584};
	/**
	 * Flag lists read into each AppEntry: a hash in PREF_NO_DATA or PREF_NO_WIFI clears
	 * dataEnabled or wifiEnabled, and a hash in PREF_WIFI_FORCED or PREF_BLUETOOTH sets wifiForced
	 * or bluetoothEnabled.
	 */
	static final int PREF_NO_DATA = -492994491;
	static final int PREF_NO_WIFI = -492421200;
	static final int PREF_WIFI_FORCED = -659608440;
	static final int PREF_BLUETOOTH = -706838252;

	final List appEntries = new ArrayList();
	boolean showHelpRow = true;
	/**
	 * Until the entries are appended, appEntries holds only the placeholder, and saving then would
	 * write every list empty.
	 */
	Boolean loaded = false;
	boolean wifiAvailable;
	boolean bluetoothAvailable;

	private AppListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);
		wifiAvailable = getSystemService(WIFI_SERVICE) != null;
		bluetoothAvailable = BluetoothAdapter.getDefaultAdapter() != null;

		// The help row stands at index 0, so the list holds a placeholder there.
		final AppEntry help = new AppEntry();
		help.choice = 100;
		help.label = "";
		appEntries.add(help);
		adapter = new AppListAdapter(this, this, appEntries);
		setListAdapter(adapter);

		// Loading every launchable app's label and icon can be slow, so it runs off the UI thread,
		// and appEntries is changed only back on the UI thread, where the adapter reads it.
		new Thread(new Runnable() {
			public void run() {
				final List entries = loadEntries();
				runOnUiThread(new Runnable() {
					public void run() {
						appEntries.addAll(entries);
						synchronized (loaded) {
							loaded = true;
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loaded) {
			save();
		}
	}

	/** The launchable apps by label, each with its stored rule. */
	final List loadEntries() {
		final PackageManager pm = getPackageManager();
		final int[][] choices = new int[CHOICE_PREFS.length][];
		for (int i = 0; i < CHOICE_PREFS.length; i++) {
			choices[i] = JuiceDatabase.getIntArray(CHOICE_PREFS[i]);
		}
		final int[] noData = JuiceDatabase.getIntArray(PREF_NO_DATA);
		final int[] noWifi = JuiceDatabase.getIntArray(PREF_NO_WIFI);
		final int[] wifiForced = JuiceDatabase.getIntArray(PREF_WIFI_FORCED);
		final int[] bluetooth = JuiceDatabase.getIntArray(PREF_BLUETOOTH);

		final List entries = new ArrayList();
		final HashSet packages = new HashSet();
		for (Object o : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
			final ResolveInfo info = (ResolveInfo) o;
			final String packageName = info.activityInfo.packageName;
			// A package can have several launcher activities but gets one row, and this app gets
			// none.
			if (packageName.equals(getPackageName()) || !packages.add(packageName)) {
				continue;
			}
			final AppEntry entry = new AppEntry();
			entry.hash = packageName.hashCode();
			entry.label = info.activityInfo.applicationInfo.loadLabel(pm);
			entry.icon = info.activityInfo.applicationInfo.loadIcon(pm);
			// Starting at 1 leaves an app found in no list at choice 0, untrained; a hash in
			// several lists takes the highest index. The searches rely on the sorted arrays
			// saveSorted writes.
			for (int i = 1; i < CHOICE_PREFS.length; i++) {
				if (Arrays.binarySearch(choices[i], entry.hash) >= 0) {
					entry.choice = i;
				}
			}
			entry.dataEnabled = Arrays.binarySearch(noData, entry.hash) < 0;
			entry.wifiEnabled = Arrays.binarySearch(noWifi, entry.hash) < 0;
			entry.wifiForced = Arrays.binarySearch(wifiForced, entry.hash) >= 0;
			entry.bluetoothEnabled = Arrays.binarySearch(bluetooth, entry.hash) >= 0;
			entry.customized = !entry.dataEnabled || !entry.wifiEnabled || entry.wifiForced || entry.bluetoothEnabled;
			entries.add(entry);
		}
		final Collator collator = Collator.getInstance();
		// The locale's Collator orders labels as the user's language does, not by raw character
		// codes.
		Collections.sort(entries, new Comparator() {
			public int compare(Object a, Object b) {
				return collator.compare(((AppEntry) a).label.toString(), ((AppEntry) b).label.toString());
			}
		});
		return entries;
	}

	/** Writes every list sorted; apps without a rule go to the untrained list. */
	final void save() {
		// Indices 0 to 4 are the choices, so entry.choice indexes them directly; 5 to 8 are the
		// flag lists, in the same order as prefs below.
		final List[] lists = new List[CHOICE_PREFS.length + 4];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new ArrayList();
		}
		for (Object o : appEntries) {
			final AppEntry entry = (AppEntry) o;
			if (entry.choice == 100) {
				continue;
			}
			lists[entry.choice].add(entry.hash);
			// Labels are stored under the hash only for choices 1 to 3; untrained and do-nothing
			// apps get none.
			if (entry.choice >= 1 && entry.choice <= 3) {
				JuiceDatabase.setStringPref(entry.hash, entry.label.toString());
			}
			if (!entry.dataEnabled) {
				lists[CHOICE_PREFS.length].add(entry.hash);
			}
			if (!entry.wifiEnabled) {
				lists[CHOICE_PREFS.length + 1].add(entry.hash);
			}
			if (entry.wifiForced) {
				lists[CHOICE_PREFS.length + 2].add(entry.hash);
			}
			if (entry.bluetoothEnabled) {
				lists[CHOICE_PREFS.length + 3].add(entry.hash);
			}
		}
		final int[] prefs = {CHOICE_PREFS[0], CHOICE_PREFS[1], CHOICE_PREFS[2], CHOICE_PREFS[3], CHOICE_PREFS[4],
				PREF_NO_DATA, PREF_NO_WIFI, PREF_WIFI_FORCED, PREF_BLUETOOTH};
		for (int i = 0; i < prefs.length; i++) {
			saveSorted(prefs[i], lists[i]);
		}
	}

	/** The Service binary-searches these lists, so they are stored sorted. */
	static void saveSorted(int pref, List hashes) {
		final int[] array = new int[hashes.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (Integer) hashes.get(i);
		}
		// Arrays.binarySearch in loadEntries needs ascending order: hashes 12, -3, 5 are stored as
		// -3, 5, 12.
		Arrays.sort(array);
		JuiceDatabase.setIntArrayPref(pref, array);
	}
}
