/*
 * Decline button that writes false to preference 941860740, refreshes Main so the views show it,
 * and closes the dialog. It does the same as AospForcedCancelListener but takes Main directly.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class ForcedAospDeclineListener implements DialogInterface.OnClickListener {
	private Main activity;

	ForcedAospDeclineListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		JuiceDatabase.setBoolPref(941860740, false);
		activity.refreshState();
		dialog.dismiss();
    }
}
