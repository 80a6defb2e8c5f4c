/*
 * Caches a list row's views and its current position; getView stores it on both the row and its
 * radio group.
 */
package com.bravalia.juicedefender;

import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

final class ViewHolder {
	TextView label;
	ImageView icon;
	RadioGroup frequencyGroup;
	int position;
	
	ViewHolder() {
	}

}
