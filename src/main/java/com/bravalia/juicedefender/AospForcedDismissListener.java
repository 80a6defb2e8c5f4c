/*
 * Handles cancellation of AospForcedListener's follow-up prompt, by back button or outside touch,
 * the same way as its negative button: it clears preference 941860740, refreshes Main and
 * dismisses.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class AospForcedDismissListener implements DialogInterface.OnCancelListener {
	private AospForcedListener parent;

	AospForcedDismissListener(AospForcedListener parent) {
		this.parent = parent;
	}

	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
		JuiceDatabase.setBoolPref(941860740, false);
		parent.activity.refreshState();
		dialog.dismiss();
    }
}
