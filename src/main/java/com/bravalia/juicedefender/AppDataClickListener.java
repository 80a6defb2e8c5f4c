/*
 * Flips the data setting of the app whose data checkbox was clicked, then redraws the list and
 * sets the activity result.
 */
package com.bravalia.juicedefender;

import android.view.View;

/**
 * Click listener that toggles data settings.
 * 
 */
final class AppDataClickListener implements View.OnClickListener {

    private AppListAdapter adapter;

    AppDataClickListener(AppListAdapter adapter) {
        this.adapter = adapter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        // The checkbox's tag is the row's holder, whose position getView updates on each bind.
        AppViewHolder holder = (AppViewHolder) v.getTag();
        AppEntry entry = (AppEntry) adapter.apps.appEntries.get(holder.position);
        entry.dataEnabled = !entry.dataEnabled;
        adapter.refreshList();
    }
}
