/*
 * Handles a click on an app row or its choice label by stepping that app's choice to the next
 * value and redrawing the list; the clicked view's tag holds the row's holder and position.
 */
package com.bravalia.juicedefender;

import android.view.View;

/**
 * Click listener that cycles between app states.
 * 
 */
final class AppChoiceClickListener implements View.OnClickListener {

    private AppListAdapter adapter;

    AppChoiceClickListener(AppListAdapter adapter) {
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
        int choice = entry.choice;
        // Choice 100 is never changed, and the list is not redrawn.
        if (choice != 100) {
            // Cycles 1, 2, 3, 4 and back to 1, and 0 goes to 1. For example, 3 gives 4 % 4 = 0,
            // which the next step turns into 4.
            entry.choice = (entry.choice + 1) % 4;
            if (entry.choice == 0) {
                entry.choice = 4;
            }

            adapter.refreshList();
        }

    }
}
