package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

/**
 * Finds the lowest backlight the user can still read: dragging up raises the window's brightness,
 * each step broadcast raises it by 1 %, and OK stores the percent (pref 525003825) that the Service
 * uses as its floor. Started by Main with request code 6.
 */
public final class SetMinBrightness extends Activity {
	static final String STEP_ACTION = "com.bravalia.juicedefender.action.BRIGHTNESS_STEP";

	/** In hundredths of a percent, 100 to 10000. */
	int brightness;
	float lastY;

	private final BrightnessStepReceiver stepReceiver = new BrightnessStepReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setminbrightness);

		// The Service reads an unset floor as 15 %.
		brightness = JuiceDatabase.getInt(525003825) * 100;
		if (brightness == 0) {
			brightness = 1500;
		}
		findViewById(R.id.brightnesspad).setOnTouchListener(new BrightnessTouchListener(this));
		findViewById(R.id.brightnessstep).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendBroadcast(new Intent(STEP_ACTION).setPackage(getPackageName()));
			}
		});
		findViewById(R.id.brightnessok).setOnClickListener(new BrightnessOkListener(this));
		updateBrightness();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(stepReceiver, new IntentFilter(STEP_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(stepReceiver);
	}

	/** Keeps the value in range, applies it to this window and shows it. */
	void updateBrightness() {
		brightness = Math.max(100, Math.min(10000, brightness));
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.screenBrightness = brightness / 10000f;
		getWindow().setAttributes(params);
		((TextView) findViewById(R.id.brightnessvalue)).setText(getString(R.string.brightnesspercent, brightness / 100));
	}
}
