package com.bravalia.juicedefender;

import android.content.DialogInterface;

import com.bravalia.juicedefender.beta.R;

/**
 * Handle the user press on the "Send log" button that prompts an e-mail with the log 
 *
 */
final class AospLogClickListener implements DialogInterface.OnClickListener {
	
	private AospResultRunnable parent;
	
	/**
	 * Constructor
	 * @param parent
	 */
	AospLogClickListener(AospResultRunnable parent) {
		this.parent = parent;
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		// The activity is reached through the result runnable and then its setup runnable. The
		// subject marks this as an AOSP helper error log.
		App.sendEmail(parent.parent.activity, parent.parent.activity.getString(R.string.chooseemailhandler),
				"[LOG] AOSP helper installation error - JuiceDefender", "", "", false);
		// The dialog is dismissed only after the e-mail chooser has been requested.
		dialog.dismiss();
    }
}
