package com.bravalia.juicedefender;

import android.accounts.Account;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The sync account screen: SyncLoader fills the rows on a background thread, SyncAdapter shows
 * and edits them. The schedules are stored through JuiceDatabase when the screen finishes, so the
 * Service's per-account sync uses them.
 */
public final class Sync extends ListActivity {
	// The options of the frequency buttons, in ms: automatic, 15 min, 30 min, 1 h, 4 h, 12 h, off
	static long[] frequencies = { 0L, 900000L, 1800000L, 3600000L, 14400000L, 43200000L, -1L };
	static int[] frequencyButtons = { R.id.syncauto, R.id.sync15min, R.id.sync30min, R.id.sync1h, R.id.sync4h, R.id.sync12h, R.id.syncoff };

	final List<SyncEntry> entries = new ArrayList<SyncEntry>(); // The visible rows
	final Map accountEntries = new HashMap(); // Authority -> its account rows
	Boolean loaded = Boolean.FALSE;
	SyncAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync);
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.syncloading), true);
		new Thread(new SyncLoader(this, dialog)).start();
	}

	void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Stores one SyncAccount per account row; the loading dialog cannot be cancelled, so this runs
	 * only with every row loaded (also on SyncLoader's "finish" path).
	 */
	@Override
	public void finish() {
		final List accounts = new ArrayList();
		for (Iterator lists = accountEntries.values().iterator(); lists.hasNext(); ) {
			for (Iterator rows = ((List) lists.next()).iterator(); rows.hasNext(); ) {
				final SyncEntry entry = (SyncEntry) rows.next();
				final int[] appHashes = new int[entry.packages.length];
				for (int j = 0; j < appHashes.length; j++) appHashes[j] = entry.packages[j].hashCode();
				accounts.add(new SyncAccount(entry.authority, new Account(entry.accountName, entry.accountType), entry.frequency, appHashes));
			}
		}
		JuiceDatabase.saveSyncAccounts(accounts);
		super.finish();
	}
}
