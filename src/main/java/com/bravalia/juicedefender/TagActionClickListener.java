package com.bravalia.juicedefender;

import android.view.View;

/**
 * Apply the values tied to a clicked row
 *
 */
final class TagActionClickListener implements View.OnClickListener {
	private Main activity;
	/**
	 * Constructor
	 */
	TagActionClickListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
    	// Reset the counters for estimation
    	Main.resetCounters();
		// The row's tag must be a ViewTag. All of its conditions are applied in order before the
		// service restart is flagged.
		ViewTag tag = (ViewTag)v.getTag();
		// Apply the values of the row to the ranges tied to it
		for (RangeValue condition : tag.conditions) {
			condition.apply();
		}
		
		// Restart the service
		activity.restartService = true;
		// Show the new values
		activity.showAnchor(v);
				
		// Let children views (re)initialize
		if (null != tag.handler) {
			try {
				// The handler is invoked on the activity with null arguments. Failures are
				// printed, and refreshState still runs.
				tag.handler.invoke(activity, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		activity.refreshState();
	}
}
