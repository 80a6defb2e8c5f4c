package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Enabled only while the brightness overlay is on, which the package installer refuses to work
 * under: it takes the install of an APK, removes the overlay (DISABLE_BRIGHTNESS) and hands the
 * install on to the system installer.
 */
public class InstallerFix extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS"));
		try {
			startActivity(new Intent(getIntent()).setComponent(null).setPackage("com.android.packageinstaller"));
		} catch (ActivityNotFoundException e) {
			App.logException(e);
		}
		finish();
	}
}
