package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

/**
 * Started by the Service when the device lock comes back: it stands in front while the keyguard
 * shows, and once the user has passed the keyguard it tells the Service (KEYGUARD_DISMISSED).
 */
public class Lock extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		if (!((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()) {
			sendBroadcast(new Intent("com.bravalia.action.KEYGUARD_DISMISSED"));
			finish();
		}
	}
}
