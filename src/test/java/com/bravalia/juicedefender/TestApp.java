package com.bravalia.juicedefender;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test starts it: a new process on the device, so none of the static state that
 * the last test left in Robolectric's sandbox (the preference cache, unwritten stats, the running
 * Service, the crash handler) is carried over.
 */
public class TestApp extends App {
	@Override
	public void onCreate() {
		JuiceDatabase.clearPrefCache();
		ReflectionHelpers.setStaticField(JuiceDatabase.class, "statBufferPos", 0);
		App.onServiceStop();
		Thread.setDefaultUncaughtExceptionHandler(null);
		super.onCreate();
	}
}
