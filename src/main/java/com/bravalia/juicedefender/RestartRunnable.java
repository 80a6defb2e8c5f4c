package com.bravalia.juicedefender;

import android.app.ProgressDialog;
import android.content.Intent;

/**
 * Restart the main activity after the progress dialog has been dismissed
 *
 */
final class RestartRunnable implements Runnable {
	private final ProgressDialog dialog;
	private Main activity;
	
	/**
	 * Constructor
	 * @param activity
	 * @param dialog
	 */
	RestartRunnable(Main activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	/**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
    	// A failing dismiss is only logged, so the pref write, finish and restart below still run.
    	try {
    		dialog.dismiss();
    	} catch (Exception e) {
    		App.logException(e);
    	}
		JuiceDatabase.setBoolPref(1836207775, true);
		activity.finish();
		// NEW_TASK with MULTIPLE_TASK starts a fresh Main in its own task after this one finishes.
		activity.startActivity(new Intent(activity, Main.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
		
    }
}
