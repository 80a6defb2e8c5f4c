package com.bravalia.juicedefender;

import android.view.View;

/**
 * Hide or unhide a view
 *
 */
final class ToggleVisibilityListener implements View.OnClickListener {
	private Main activity;
	ToggleVisibilityListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
    	// First make sure we can click it
    	if (!activity.reloadPending) {
			// VISIBLE becomes GONE. Any other state, including INVISIBLE, becomes VISIBLE.
			boolean on = (v.getVisibility() == View.VISIBLE);
			v.setVisibility(on?View.GONE:View.VISIBLE);
    	}
    }
}
