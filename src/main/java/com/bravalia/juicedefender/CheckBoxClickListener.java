package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

/**
 * Handles click events from checkboxes, setting the values tied to the checkbox
 * from their target value and the checked state
 *
 */
final class CheckBoxClickListener implements View.OnClickListener {
	private Main activity;
	
	/**
	 * Constructor
	 * @param activity
	 */
	CheckBoxClickListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
    	// Reset estimation counters
    	Main.resetCounters();
		ViewTag tag = (ViewTag)v.getTag();
		boolean on = ((CheckBox)v).isChecked();
		// Loop through all the conditions tied to the checkbox
		for (RangeValue condition : tag.conditions) {
			// Checked gives target and unchecked gives 1 - target, never below 0. Target 1 gives 1
			// or 0, target 0 gives 0 or 1, and target 3 gives 3 or 0.
			condition.setValue(Math.max(0, on?condition.target:1-condition.target));
		}
		
		// We need to restart the service
		activity.restartService = true;
		
		// Show the new values
		activity.showAnchor(v);
				
		// Let children views (re)initialize
		if (null != tag.handler) {
			try {
				// Handler failures are printed and ignored, so refreshState below always runs.
				tag.handler.invoke(activity, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		activity.refreshState();
    }
}
