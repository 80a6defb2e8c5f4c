/*
 * Positive button of the follow-up prompt. It clears preference 941860740 again, refreshes Main,
 * closes the prompt and then calls runAospSetup on the activity.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class AospForcedOkListener implements DialogInterface.OnClickListener {
	
	private AospForcedListener parent;
	
	AospForcedOkListener(AospForcedListener parent) {
		this.parent = parent;
	}
	
	/**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		JuiceDatabase.setBoolPref(941860740, false);
		// Refresh views (we've changed setting)
		parent.activity.refreshState();
		dialog.dismiss();
		// Setup is started only after the dialog has been dismissed.
		parent.activity.runAospSetup();
    }
}
