/*
 * Mutable sync-list row: an authority header or one account (isHeader). Frequency -1 means off; -2
 * marks a header whose accounts differ.
 */
package com.bravalia.juicedefender;

import android.graphics.drawable.Drawable;

final class SyncEntry {
	String authority;
	boolean isHeader;
	boolean expanded;
	String title;
	String label;
	Drawable icon;
	String accountType;
	String accountName;
	Drawable accountIcon;
	String[] packages;
	long frequency;

	SyncEntry() {
	}

}
