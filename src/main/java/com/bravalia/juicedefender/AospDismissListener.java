/*
 * Closes the dialog it is attached to when any of its buttons is pressed. It keeps no state and
 * changes nothing else.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class AospDismissListener implements DialogInterface.OnClickListener {
	AospDismissListener () {
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
    }
}
