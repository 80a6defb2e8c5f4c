/*
 * Closes the Main activity by calling finish when the attached view is clicked. No other state
 * changes.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
	private Main activity;
	FinishClickListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		activity.finish();
    }
}
