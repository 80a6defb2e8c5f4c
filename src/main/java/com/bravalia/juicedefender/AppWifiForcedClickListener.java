package com.bravalia.juicedefender;

import android.view.View;

/**
 * The Wi-Fi forced click listener.
 * 
 */
final class AppWifiForcedClickListener implements View.OnClickListener {

    /**
     * The adapter.
     */
    private AppListAdapter adapter;

    /**
     * Instantiates a new app wifi forced click listener.
     * 
     * @param listAdapter
     *            the list adapter
     */
    AppWifiForcedClickListener(AppListAdapter listAdapter) {
        adapter = listAdapter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        AppViewHolder holder = (AppViewHolder) v.getTag();
        AppEntry entry = (AppEntry) adapter.apps.appEntries.get(holder.position);
        entry.wifiForced = !entry.wifiForced;
        // Forced can only end up true while Wi-Fi is enabled and available; otherwise the click
        // leaves it false, and the refresh unticks the box.
        entry.wifiForced &= entry.wifiEnabled && adapter.apps.wifiAvailable;
        adapter.refreshList();

    }

}
