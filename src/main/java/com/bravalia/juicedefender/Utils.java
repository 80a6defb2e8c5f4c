package com.bravalia.juicedefender;

/**
 * The name MessageHandler and BluetoothDeviceLoader use for JuiceDatabase.
 */
final class Utils extends JuiceDatabase {
}
