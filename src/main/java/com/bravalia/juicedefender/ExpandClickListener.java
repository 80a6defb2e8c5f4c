package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Expand or collapse the view beneath the row
 *
 */
final class ExpandClickListener implements View.OnClickListener {
	private Main activity;
	
	ExpandClickListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// Clicks are ignored while a reload is pending.
		if (!activity.reloadPending) {
	    	activity.showAnchor(v);
			ViewParent parent = v.getParent();
			if (parent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) parent;
				// The expandable view is the next sibling. getChildAt returns null past the end,
				// and only tags of kind 'h' are toggled.
				int index = group.indexOfChild(v) + 1;
				View expandView = group.getChildAt(index);
				if (null != expandView) {
					ViewTag tag = (ViewTag) expandView.getTag();
					if (tag != null && tag.kind == 'h') {
						boolean on = (expandView.getVisibility() == View.VISIBLE);
						expandView.setVisibility(on?View.GONE:View.VISIBLE);
						// showAnchor is called on the expandable view only when it is being
						// expanded.
						if (!on) {
							activity.showAnchor(expandView);
						}
					}
				}
			}
		}
	}
}
