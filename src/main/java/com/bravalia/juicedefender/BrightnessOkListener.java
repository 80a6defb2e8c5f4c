/*
 * Confirms the minimum-brightness screen: on click it stores the activity's brightness divided by
 * 100 as an integer preference, then finishes the activity with RESULT_OK.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.View;

final class BrightnessOkListener implements View.OnClickListener {
	
	private SetMinBrightness activity;
	
	BrightnessOkListener(SetMinBrightness activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		// Saved in hundreds, so 2500 is stored as 25.
		JuiceDatabase.setIntPref(525003825, activity.brightness / 100);
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

}
