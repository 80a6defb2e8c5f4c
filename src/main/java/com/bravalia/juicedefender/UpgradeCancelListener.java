package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Handle "cancel" events from the prompt to upgrade
 *
 */
final class UpgradeCancelListener implements DialogInterface.OnCancelListener {
	private Main activity;
	
	/**
	 * Constructor
	 * @param activity
	 */
	UpgradeCancelListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
    	// Cancelling counts as a deferral: the deadline moves by 3 × 24 × 60 × 60,000 =
    	// 259,200,000 ms, with the whole product computed as long.
    	dialog.dismiss();
    	// Postpone the deadline by three days
    	Main.extendUpgradeDeadline(3L * 24 * 60 * 60000);
    	activity.tracker.trackEvent("upgrade/cancel");
    }
}
