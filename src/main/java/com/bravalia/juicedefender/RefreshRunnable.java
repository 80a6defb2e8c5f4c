/*
 * Wraps Main.refreshState in a Runnable so that a refresh can be posted to a handler or run on the
 * UI thread.
 */
package com.bravalia.juicedefender;

final class RefreshRunnable implements Runnable {
	private Main activity;
	
	RefreshRunnable(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		activity.refreshState();
    }
}
