package com.bravalia.juicedefender;

import android.app.ProgressDialog;

/**
 * Perform AOSP helper setup in a separate thread
 *
 */
final class AospSetupRunnable implements Runnable {
	final Main activity;
	private final ProgressDialog dialog;

	/**
	 * Constructor
	 * @param activity
	 * @param dialog
	 */
	AospSetupRunnable(Main activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	/**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// Runs on a worker thread. Dialogs must be shown on the UI thread, so the result code is
		// handed over through runOnUiThread.
		int res = AospUninstaller.runSetup(activity);
		// Go back to main thread and show the result of the setup
		activity.runOnUiThread(new AospResultRunnable(this, dialog, res));
    }
}
