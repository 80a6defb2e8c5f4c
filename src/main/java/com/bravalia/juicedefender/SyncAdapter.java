/*
 * Backs the sync settings list, drawing each item of the Sync activity's entries as a collapsed
 * header, an expanded header or an account row, each with a radio group of sync frequencies.
 * Checking a radio writes the matching frequency into the entry, then either copies it to every
 * account of a collapsed header or recomputes the header as the value its accounts share, -2 when
 * they differ. Clicking a header inserts or removes its account rows in entries and calls
 * refreshList. Until loading finishes, every row is a bare group layout.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

import java.util.Iterator;

final class SyncAdapter extends ArrayAdapter<SyncEntry> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private final LayoutInflater inflater;
	private Sync sync;

	public SyncAdapter(Sync sync, Activity context, java.util.List<SyncEntry> entries) {
		super(context, 0, entries);
		this.sync = sync;
		this.inflater = context.getLayoutInflater();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder = null;
		// Loading rows get no ViewHolder tag, so once loading ends such a recycled view fails the
		// holder lookup and a new layout is inflated.
		if (isLoading()) {
			view = inflater.inflate(R.layout.syncgroup, null);
			return view;
		} else {
			if (view != null) {
				try {
					viewHolder = (ViewHolder)view.getTag();
				} catch (ClassCastException ignored) {
					viewHolder = null;
				}
			}
			if (viewHolder == null) {
				// Type 0 is a collapsed header, 1 an expanded one, 2 an account row; with three
				// view types the list recycles only same-type views, so a holder's layout matches
				// its row.
				int itemType = getItemViewType(position);
				int layoutType = 0;
				if (itemType == 0)
					layoutType = R.layout.syncgroup;
				else if (itemType == 1)
					layoutType = R.layout.syncgroupexpanded;
				 else
					layoutType = R.layout.syncentry;
				view = inflater.inflate(layoutType, null);
				viewHolder = new ViewHolder();
				viewHolder.label = (TextView)view.findViewById(R.id.synclabel);
				viewHolder.icon = (ImageView)view.findViewById(R.id.syncicon);
				viewHolder.frequencyGroup = (RadioGroup)view.findViewById(R.id.syncfrequency);
				// onCheckedChanged reads the row position through this tag.
				viewHolder.frequencyGroup.setTag(viewHolder);
				view.setOnClickListener(this);
				view.setTag(viewHolder);
			}
			// Reset on every bind because a recycled view moves between positions.
			viewHolder.position = position;	
			try {
				// Detached while the check is set in code, so check or clearCheck cannot fire
				// onCheckedChanged and overwrite the entry.
				viewHolder.frequencyGroup.setOnCheckedChangeListener(null);
				SyncEntry entry = (SyncEntry) sync.entries.get(viewHolder.position);
				if (entry.isHeader) {
					viewHolder.label.setText(entry.title);
					viewHolder.icon.setImageDrawable(entry.icon);
				} else {
					viewHolder.label.setText(new StringBuilder(String.valueOf(entry.accountName)).append(" (").append(entry.label).append(")").toString());
					viewHolder.icon.setImageDrawable(entry.accountIcon);
				}
				// Pick the first frequency option not below the entry's frequency
				int index = -2;
				// A frequency of -1 selects option 6; -2 on a mixed header, or a frequency above
				// every option, leaves index at -2 and clears the check.
				if (entry.frequency >= 0L) {
					for (int i = 0; i < Sync.frequencies.length; i++) {
						if (entry.frequency > Sync.frequencies[i]) {
							continue;
						}
						index = i;
						break;
					}
				} else if (entry.frequency == -1L)
					index = 6;
				if (index >= -1)
					viewHolder.frequencyGroup.check(Sync.frequencyButtons[index]);
				else
					viewHolder.frequencyGroup.clearCheck();
				viewHolder.frequencyGroup.setOnCheckedChangeListener(this);
			} catch (NullPointerException e) {
				App.logException(e);
			}
			return view;
		}
	}

	@Override
	public final void onCheckedChanged(RadioGroup view, int checkedId) {
		// Any change, even one ignored below, marks the screen result OK.
		sync.setResult(Activity.RESULT_OK);
		int position = ((ViewHolder) view.getTag()).position;
		long frequency = -2;
		SyncEntry entry = (SyncEntry) sync.entries.get(position);
		// Only account rows and collapsed headers take a choice; an expanded header's accounts are
		// edited one by one.
		if (!entry.isHeader || !entry.expanded) {
			if (checkedId > 0) {
				for (int i = 0; i < Sync.frequencyButtons.length; i++) {
					if (Sync.frequencyButtons[i] == checkedId) {
						frequency = Sync.frequencies[i];
						break;
					}
				}
			}
			// -2 remains when checkedId is -1 after clearCheck or matches no button, and then
			// nothing is written.
			if (frequency < -1L)
				return;
			entry.frequency = frequency;
			if (!entry.isHeader) {
				// -3 means no child seen yet; e.g. children 0, 0 give the header 0, while 0 and -1
				// give it -2.
				long allSame = -3L;
				Iterator childIter = ((java.util.List)sync.accountEntries.get(entry.authority)).iterator();
				do {
					if (!childIter.hasNext())
						break;
					SyncEntry child = (SyncEntry)childIter.next();
					if (allSame == -3L)
						allSame = child.frequency;
					else if (child.frequency != allSame)
						allSame = -2L;
				} while (true);
				childIter = sync.entries.iterator();
				do {
					if (!childIter.hasNext())
						break;
					SyncEntry entry2 = (SyncEntry)childIter.next();
					// Sets the authority's header row in entries to the recomputed value.
					if (entry2.isHeader && entry2.authority.equals(entry.authority))
						entry2.frequency = allSame;
				} while (true);
			} else {
				java.util.List observableAccountList = (java.util.List)sync.accountEntries.get(entry.authority);
				SyncEntry account;
				// Reaches every account of the authority, shown or not; the update clause writes
				// each one after the body fetches it.
				for (Iterator accountIter = observableAccountList.iterator(); accountIter.hasNext(); account.frequency = frequency)
					account = (SyncEntry)accountIter.next();

			}
		}
	}

	/**
	 * Reports loading until the loaded flag is set and there is an entry.
	 */
	private boolean isLoading() {
		boolean loading = true;
		// Read under the same lock the loader holds when it sets loaded.
		synchronized (sync) {
			if (!sync.loaded)
				return loading;
		}
		if (sync.entries.size() >= 1)
			loading = false;
		return loading;
	}

	@Override
	public final int getItemViewType(int position) {
		if (isLoading())
			return 0;
		SyncEntry entry = (SyncEntry) sync.entries.get(position);
		return entry.isHeader ? (entry.expanded ? 1 : 0) : 2;
	}

	@Override
	public final int getViewTypeCount() {
		return 3;
	}

	@Override
	public final void onClick(View view) {
		int position = ((ViewHolder) view.getTag()).position;
		SyncEntry clickedEntry = (SyncEntry) sync.entries.get(position);
		if (clickedEntry.isHeader) {
			// A header whose accounts differ cannot be toggled, so it stays open with its rows
			// visible.
			if (clickedEntry.frequency == -2L)
				return;
			clickedEntry.expanded = !clickedEntry.expanded;
			java.util.List entryList = (java.util.List)sync.accountEntries.get(clickedEntry.authority);
			int startPosition = position + 1;
			if (entryList != null)
				if (clickedEntry.expanded) {
					java.util.List list = entryList;
					SyncEntry entry;
					// Each row is added at the same index, so rows a, b, c end up as c, b, a under
					// the header.
					for (Iterator entryIter = list.iterator(); entryIter.hasNext(); sync.entries.add(startPosition, entry))
						entry = (SyncEntry)entryIter.next();
				} else {
					java.util.List list1 = entryList;
					SyncEntry entry;
					// Removal matches by equals, which SyncEntry does not override, so exactly the
					// row objects inserted are removed.
					for (Iterator entryIter = list1.iterator(); entryIter.hasNext(); sync.entries.remove(entry))
						entry = (SyncEntry)entryIter.next();
				}
		}
		// Runs for account rows too; only the early return above skips it.
		sync.refreshList();
	}

}
