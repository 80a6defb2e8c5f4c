/*
 * Assigns a boolean fixed at construction to Main.restartService when the dialog it is attached to
 * is cancelled, such as by the back key.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class SetFlagCancelListener implements DialogInterface.OnCancelListener {
	private Main activity;
	private final boolean restartService;

	SetFlagCancelListener(Main activity, boolean restartService) {
		this.activity = activity;
		this.restartService = restartService;
	}

	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
		// Overwrites the flag unconditionally, whatever value Main held.
		activity.restartService = restartService;
    }
}
