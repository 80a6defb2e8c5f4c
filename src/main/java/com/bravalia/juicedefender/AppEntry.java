package com.bravalia.juicedefender;

import android.graphics.drawable.Drawable;

/**
 * One app in the Apps list. choice: 0 select (untrained), 1 enable, 2 enable when screen off,
 * 3 disable, 4 do nothing, 100 the help row's placeholder.
 */
final class AppEntry {
	int hash;
	CharSequence label;
	Drawable icon;
	int choice;
	boolean customized;
	boolean dataEnabled = true;
	boolean wifiEnabled = true;
	boolean wifiForced;
	boolean bluetoothEnabled;
}
