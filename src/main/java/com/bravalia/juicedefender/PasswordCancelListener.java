/*
 * When its dialog is cancelled, it hands control to the activity's dismissPassword. It does
 * nothing with the dialog itself.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class PasswordCancelListener implements DialogInterface.OnCancelListener {
	private Main activity;
	
	PasswordCancelListener (Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
    	activity.dismissPassword();
    }
}
