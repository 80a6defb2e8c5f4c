package com.bravalia.juicedefender;

final class CpuSetupRunnable implements Runnable {
	private Main activity;
	
	CpuSetupRunnable(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// The CPU probe runs first, so the CPU bars and views updated next show its result.
		AospUninstaller.probeCpu();
		activity.updateCpuBars();
		activity.updateViewsThread();
    }
}
