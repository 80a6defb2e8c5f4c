package com.bravalia.juicedefender;

import com.bravalia.widgets.TabHost;

/**
 * Stores the tab that became current, which refreshState reads back, and refreshes the views so
 * the rows of a tab shown for the first time are bound.
 */
final class TabChangeListener implements TabHost.OnTabChangeListener {
	private Main activity;

	TabChangeListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see com.bravalia.widgets.TabHost.OnTabChangeListener#onTabChanged(int)
     */
    @Override
    public final void onTabChanged(int tab) {
		JuiceDatabase.setIntPref(-1088953476, tab);
		activity.refreshState();
    }
}
