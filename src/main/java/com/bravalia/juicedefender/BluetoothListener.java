/*
 * Keeps BluetoothState in step with the profile service: a connection stores the proxy, sets a
 * preference flag and marks the headset connected, and a disconnection clears that mark.
 */
package com.bravalia.juicedefender;

import android.bluetooth.BluetoothProfile;

final class BluetoothListener implements BluetoothProfile.ServiceListener {
	@Override
	public final void onServiceDisconnected(int profile) {
		BluetoothState.headsetConnected = false;
	}

	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy) {
		BluetoothState.headset = proxy;
		Prefs.put(-1890535484, true);
		BluetoothState.headsetConnected = true;
	}
}
