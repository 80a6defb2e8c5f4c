/*
 * Handles a long press on an app row. When the app's choice is 1 or 2, it marks the entry
 * customized, so getItemViewType returns 1 and the row is redrawn with the custom checkbox layout.
 */
package com.bravalia.juicedefender;

import android.view.View;

/**
 * Long-click listener that turns on the custom settings of an enabled app.
 * 
 */
final class AppLongClickListener implements View.OnLongClickListener {
    private AppListAdapter adapter;

    AppLongClickListener(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    @Override
    public final boolean onLongClick(View v) {
        AppViewHolder holder = (AppViewHolder) v.getTag();
        AppEntry entry = (AppEntry) adapter.apps.appEntries.get(holder.position);
        int choice = entry.choice;
        if (choice == 1 || choice == 2) {
            entry.customized = true;
            adapter.refreshList();
            // True consumes the long press. Other choices return false and change nothing.
            return true;
        }
        return false;
    }
}
