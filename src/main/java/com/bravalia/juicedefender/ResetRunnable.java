/*
 * Calls AospUninstaller.uninstall and then Main's updateCpuBars and updateViewsThread, in that
 * order, so the views are redrawn after the uninstall.
 */
package com.bravalia.juicedefender;

final class ResetRunnable implements Runnable {
	private Main activity;
	
	ResetRunnable(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		AospUninstaller.uninstall();
		activity.updateCpuBars();
		activity.updateViewsThread();
    }
}
