/*
 * Cancels the given ProgressDialog when run. Unlike dismiss, cancel also fires any
 * OnCancelListener registered on that dialog.
 */
package com.bravalia.juicedefender;

import android.app.ProgressDialog;

/**
 * Cancel a progress dialog
 *
 */
final class CancelDialogRunnable implements Runnable {
	private final ProgressDialog dialog;
	
	CancelDialogRunnable(ProgressDialog dialog) {
		this.dialog = dialog;
	}
	
	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
    	dialog.cancel();
    }
}
