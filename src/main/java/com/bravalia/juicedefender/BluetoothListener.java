package com.bravalia.juicedefender;

import android.bluetooth.BluetoothHeadset;

/**
 * Connect also stores a persistent flag, which disconnect does not clear.
 */
final class BluetoothListener implements BluetoothHeadset.ServiceListener {
	@Override
	public final void onServiceDisconnected() {
		BluetoothState.headsetConnected = false;
	}

	@Override
	public final void onServiceConnected() {
		Prefs.put(-1890535484, true);
		BluetoothState.headsetConnected = true;
	}
}
