package com.bravalia.juicedefender;

/**
 * One paired audio device in the BluetoothDevices list. rank 0: not a favourite; otherwise its
 * place in the reconnect order (1 first).
 */
final class BluetoothDeviceEntry {
	String address;
	String name;
	int rank;
}
