package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Confirm the user wants to set up the AOSP helper
 *
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private Main activity;

	/**
	 * Constructor
	 * @param activity
	 */
	ConfirmClickListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		// Dismissed first, so the confirmation is gone before runAospSetup begins.
		dialog.dismiss();
		activity.runAospSetup();
    }
}
