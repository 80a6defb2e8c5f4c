package com.bravalia.juicedefender;

import android.content.DialogInterface;

/**
 * Handle click events from the "maybe later" option while prompting the user to rate
 *
 */
final class RateLaterClickListener implements DialogInterface.OnClickListener {
	private Main activity;

	/**
	 * Constructor
	 * @param activity
	 */
	RateLaterClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.tracker.trackEvent("rate/later");
		
		// Postpone the prompt by five days
		JuiceDatabase.setLongPref(2091722256, System.currentTimeMillis() + 5L * 24 * 60 * 60000);
		// The pref set above holds an absolute time: now plus 5 × 24 × 60 × 60,000 = 432,000,000
		// ms.
		dialog.dismiss();
	}
}
