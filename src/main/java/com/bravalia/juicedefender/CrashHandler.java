/*
 * Uncaught-exception handler that prints the stack trace and then hands the throwable to the App
 * instance given at construction.
 */
package com.bravalia.juicedefender;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private App app;
	
	CrashHandler(App app) {
		this.app = app;
	}
	
	/**
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        
        // Process crash
        app.handleCrash(ex);
    }
}
