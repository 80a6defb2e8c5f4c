/*
 * Button listener whose only effect is closing the dialog it belongs to. It keeps no state, so it
 * ignores which button was pressed.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Dismiss a dialog
 *
 */
final class DismissButtonListener implements DialogInterface.OnClickListener {
	/**
	 * Constructor
	 */
	DismissButtonListener() {
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
    }
}
