/*
 * Closes its dialog on a button press and does nothing else. ResetClickListener uses it for the
 * cancel choice of its prompt.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnClickListener {

	/**
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }
}
