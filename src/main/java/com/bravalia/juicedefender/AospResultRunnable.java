package com.bravalia.juicedefender;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.bravalia.juicedefender.beta.R;

/**
 * Display the result of installing the AOSP helper from the main thread
 *
 */
final class AospResultRunnable implements Runnable {
	private final ProgressDialog dialog;
	/**
	 * Kept so the activity can be reached through the setup runnable.
	 */
	AospSetupRunnable parent;
	private final int result;

	/**
	 * Constructor 
	 * @param parent
	 * @param dialog
	 * @param result
	 */
	AospResultRunnable(AospSetupRunnable parent, ProgressDialog dialog, int result) {
		this.parent = parent;
		this.dialog = dialog;
		this.result = result; 
	}

	/**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// The progress dialog may already be gone. A failing dismiss is logged and the result is
		// still handled.
		try {
			dialog.dismiss();
		} catch (Exception e) {
			App.logException(e);
		}
		// Result 1 offers to send a log and 2 shows a reboot progress dialog. Any other value
		// shows nothing, but the views are still refreshed.
		if (result == 1) {
			// Ask the user to send us a log
			new AlertDialog.Builder(parent.activity)
				.setTitle(parent.activity.getString(R.string.aosphelper))
				.setMessage(parent.activity.getString(R.string.setupaospsendlog))
				.setPositiveButton(parent.activity.getString(R.string.sendlog),
					new AospLogClickListener(this))
				.setNegativeButton(parent.activity.getString(R.string.nah), new AospDismissListener())
				.show();
		} else if (result == 2) {
			// Show a progress bar to let the user know it's rebooting
			ProgressDialog.show(parent.activity,
				parent.activity.getString(R.string.setupaospforcedtitle),
				parent.activity.getString(R.string.setupaospreboot));
		}
		// Refresh views
		parent.activity.refreshState();
    }
}
