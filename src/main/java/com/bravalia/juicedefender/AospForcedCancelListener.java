/*
 * Negative button of the follow-up prompt opened by AospForcedListener. It clears preference
 * 941860740, which the first prompt had set to true.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class AospForcedCancelListener implements DialogInterface.OnClickListener {
	private AospForcedListener parent;
	
	AospForcedCancelListener(AospForcedListener parent) {
		this.parent = parent;
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		JuiceDatabase.setBoolPref(941860740, false);
		// Refreshes after the preference write so the views show the cleared value.
		parent.activity.refreshState();
		dialog.dismiss();
    }
}
