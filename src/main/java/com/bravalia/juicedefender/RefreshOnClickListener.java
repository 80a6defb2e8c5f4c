/*
 * Passes clicks on the attached view to Main.onRefreshClicked. The clicked view itself is not
 * used.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class RefreshOnClickListener implements View.OnClickListener {
	private Main activity;
	RefreshOnClickListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		activity.onRefreshClicked();
    }
}
