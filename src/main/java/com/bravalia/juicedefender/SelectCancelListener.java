/*
 * Handles cancellation of the list prompt whose item clicks go to SelectItemListener. It resets
 * preference 969435521, which that listener sets true for any item past index 0.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class SelectCancelListener implements DialogInterface.OnCancelListener {
	private Main activity;
	
	SelectCancelListener (Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
		// List prompt cancelled, turn the option off
		JuiceDatabase.setBoolPref(969435521, false);
		activity.refreshState();
    }
}
