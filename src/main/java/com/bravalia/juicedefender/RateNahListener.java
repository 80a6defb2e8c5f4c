package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Handle the "nah" option of the prompt to rate: the prompt does not come back
 *
 */
final class RateNahListener implements DialogInterface.OnClickListener {
	private Main activity;

	RateNahListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.tracker.trackEvent("rate/nah");

		// The automatic prompt in onStart checks this flag
		JuiceDatabase.setBoolPref(-938102371, true);
		dialog.dismiss();
	}
}
