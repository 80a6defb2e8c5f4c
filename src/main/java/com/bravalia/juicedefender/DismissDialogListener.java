/*
 * Closes the clicked dialog and nothing more. The which argument is ignored, so every button
 * behaves the same.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
	DismissDialogListener() {
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
    }
}
