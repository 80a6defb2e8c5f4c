package com.bravalia.juicedefender;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Handle the "sure" option of the prompt to rate: the prompt stops and the market page opens
 *
 */
final class RateSureListener implements DialogInterface.OnClickListener {
	private Main activity;

	RateSureListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.tracker.trackEvent("rate/sure");

		// The automatic prompt in onStart checks this flag
		JuiceDatabase.setBoolPref(-938102371, true);
		dialog.dismiss();
		try {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse(App.getMarketPrefix() + activity.getPackageName())));
		} catch (final ActivityNotFoundException e) {
			activity.startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://market.android.com/details?id=" + activity.getPackageName())));
		}
	}
}
