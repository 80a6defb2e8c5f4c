package com.bravalia.juicedefender;

import android.view.View;

/**
 * The name ViewBinder uses for ViewTag; it only extends it.
 */
final class ViewRule extends ViewTag {
	ViewRule(ViewBinder binder, String str, View v) {
		super(binder, str, v);
	}
}
