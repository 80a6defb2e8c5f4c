/*
 * Checks for root access, stores the outcome as a boolean preference and logs it; when granted it
 * may also detect the AOSP helper state, and Main's views are refreshed either way.
 */
package com.bravalia.juicedefender;

import android.os.Build;

final class RootCheckRunnable implements Runnable {
	
	private Main activity;

	RootCheckRunnable(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		JuiceDatabase.logDebug("JuiceDefender.Main", "Requesting root access");
		activity.restartService = false;
		boolean root = false;
		// A zero return from runCommand counts as root granted; any other value leaves root false.
		if (BluetoothState.runCommand("echo o hai there", true) == 0) {
			root = true;
		}
		JuiceDatabase.setBoolPref(372922283, root);
		if (root) {
			JuiceDatabase.logInfo("JuiceDefender.Main", "Root access granted");
			if (JuiceDatabase.getInt(1558608648) == 0 && Build.VERSION.SDK_INT >= 8) {
				// Find the AOSP helper's state on Android 2.2 and later
				AospUninstaller.detectAosp(activity);
			}
		} else {
			JuiceDatabase.logWarning("JuiceDefender.Main", "Root access denied!");
		}
		activity.updateViewsThread();
    }
}
