package com.bravalia.juicedefender;

import android.graphics.Rect;
import android.view.View;

/**
 * Posted by showAnchor and showAnchorAt: switches to the pending tab, then scrolls the pending
 * view into sight.
 */
final class ShowAnchorTask implements Runnable {
	private Main activity;

	ShowAnchorTask(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		if (activity.tabHost.getCurrentTab() != activity.pendingTab) {
			activity.tabHost.setCurrentTab(activity.pendingTab);
			// The new tab is laid out before this runs again to scroll; an index the tab host
			// ignored leaves the tab as it was and goes on to the scroll at once.
			if (activity.tabHost.getCurrentTab() == activity.pendingTab) {
				activity.tabHost.post(this);
				return;
			}
		}
		// The anchor view is null when the current layout does not hold it.
		final View view = activity.pendingView;
		if (view != null) {
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		}
    }
}
