/*
 * Toggles Wi-Fi for the clicked app's entry, then redraws the list.
 */
package com.bravalia.juicedefender;

import android.view.View;

/**
 * Click listener that toggles WiFi settings.
 * 
 */
final class AppWifiClickListener implements View.OnClickListener {
    private AppListAdapter adapter;

    AppWifiClickListener(AppListAdapter adapter) {
        this.adapter = adapter;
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
        entry.wifiEnabled = !entry.wifiEnabled;
        // This can only clear forced Wi-Fi, never set it. For example, when wifiEnabled flips from
        // true to false, or Wi-Fi is unavailable, wifiForced becomes false.
        entry.wifiForced &= entry.wifiEnabled && adapter.apps.wifiAvailable;
        adapter.refreshList();

    }
}
