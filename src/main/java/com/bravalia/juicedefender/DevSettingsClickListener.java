/*
 * Dialog button that opens the system developer settings. If that screen is missing it falls back
 * to the general application settings, and if both are missing it shows a toast.
 */
package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * Take the user to Android developer settings
 *
 */
final class DevSettingsClickListener implements DialogInterface.OnClickListener {
	private Main activity;

	DevSettingsClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		try {
			activity.startActivityForResult(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), 0);
		} catch (ActivityNotFoundException e) {
			try {
				// Reached only when no activity handles the developer-settings action.
				activity.startActivityForResult(new Intent("android.settings.APPLICATION_SETTINGS"), 0);
			} catch (ActivityNotFoundException e2) {
				// Last resort: tells the user where to turn on USB debugging by hand.
				Toast.makeText(activity, "Please enable USB debugging (ADB) in Android settings/Applications/Development", Toast.LENGTH_LONG).show();
			}
		}
	}
}
