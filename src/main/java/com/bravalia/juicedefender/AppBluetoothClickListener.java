package com.bravalia.juicedefender;

import android.view.View;

/**
 * Click listener that toggles Bluetooth settings.
 * 
 */
final class AppBluetoothClickListener implements View.OnClickListener {
    
    /** The outer adapter. */
    private AppListAdapter adapter;

    /**
     * Instantiates a new app bluetooth click listener.
     *
     * @param listAdapter the list adapter
     */
    AppBluetoothClickListener(AppListAdapter listAdapter) {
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
        // Turning it off always sticks.
        entry.bluetoothEnabled = !entry.bluetoothEnabled;
        // It stays false while Bluetooth is unavailable, and the refresh unticks the box.
        entry.bluetoothEnabled &= adapter.apps.bluetoothAvailable;
        adapter.refreshList();
    }
}
