/*
 * Confirms the value picked on the minimum-brightness screen by storing it as a preference and
 * closing with an OK result.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class BrightnessOkListener implements View.OnClickListener {
	
	private SetMinBrightness activity;
	
	BrightnessOkListener(SetMinBrightness activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		// The value is stored in units of 100, with truncation: a brightness of 4550 is saved as
		// 45.
		JuiceDatabase.setIntPref(525003825, Integer.valueOf(activity.brightness / 100));
		activity.setResult(-1);
		activity.finish();
	}

}
