package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Handle a user cancelling a comparison using the back button
 *
 */
final class CompareCancelListener implements DialogInterface.OnCancelListener {
	private Main activity;
	CompareCancelListener (Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
    	// Every cancel dismisses the dialog and notifies the activity, but the cancel event is
    	// tracked only while compareRequested is false.
    	dialog.dismiss();
    	activity.onCompareClosed();
    	// Send analytics if it wasn't a deliberate action
    	if (!activity.compareRequested)
    		activity.tracker.trackEvent("compare/cancel");
    }
}
