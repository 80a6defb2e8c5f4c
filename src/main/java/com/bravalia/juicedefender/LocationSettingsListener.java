/*
 * Sends the user from a dialog to the system location source settings, opened from the Main
 * activity.
 */
package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Take the user to Android location settings
 *
 */
final class LocationSettingsListener implements DialogInterface.OnClickListener {
	private Main activity;

	LocationSettingsListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Dismissal comes first, so the dialog closes whether or not the settings screen opens.
		dialog.dismiss();
		try {
			activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed activity handles the settings intent; a long toast gives
			// manual directions instead.
			Toast.makeText(activity, "Please enable \"Use wireless networks\" in Android settings/Location & security", Toast.LENGTH_LONG).show();
		}
	}
}
