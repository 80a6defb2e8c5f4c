/*
 * Assigns a boolean fixed at construction to Main.restartService when a dialog button it is
 * attached to is clicked.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class SetFlagClickListener implements DialogInterface.OnClickListener {
	private Main activity;
	private final boolean restartService;
	
	SetFlagClickListener(Main activity, boolean restartService) {
		this.activity = activity;
		this.restartService = restartService;
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so every button using this listener sets the same value.
		activity.restartService = restartService;
    }
}
