/*
 * Button listener whose only effect is dismissing the dialog that was clicked. It holds no fields
 * and touches no preferences.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Dismiss a dialog
 *
 */
final class DismissClickListener implements DialogInterface.OnClickListener {
	/**
	 * Constructor
	 */
	DismissClickListener() {
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
    }
}
