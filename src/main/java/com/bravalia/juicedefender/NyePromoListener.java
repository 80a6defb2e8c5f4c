package com.bravalia.juicedefender;

import android.view.View;

/**
 * The New-Year promotion line (shown only before 2012): opens the edition comparison.
 */
final class NyePromoListener implements View.OnClickListener {
	private Main activity;

	NyePromoListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		activity.compareFeatures();
    }
}
