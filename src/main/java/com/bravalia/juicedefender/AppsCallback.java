package com.bravalia.juicedefender;

/**
 * Told by the app watcher (BluetoothState.registerAppsCallback) when an app was started
 * (onDone) and when the watcher stopped working (onFailed).
 */
abstract class AppsCallback {
	abstract void onFailed();

	abstract void onDone();
}
