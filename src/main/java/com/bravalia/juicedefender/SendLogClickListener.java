package com.bravalia.juicedefender;

import android.content.DialogInterface;

import com.bravalia.juicedefender.beta.R;

/**
 * Handle clicks to the option that e-mails the debug log to the developer
 *
 */
final class SendLogClickListener implements DialogInterface.OnClickListener {
	private Main activity;

	/**
	 * Constructor
	 * @param activity
	 */
	SendLogClickListener(Main activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Send the log to the developer
		JuiceDatabase.logInfo("JuiceDefender.Main", "Debug log sent to the developer");
		// Opens a chooser titled by R.string.chooseemailhandler. The info entry above is written
		// before the chooser opens.
		App.sendEmail(activity, activity.getString(R.string.chooseemailhandler),
				"[LOG] JuiceDefender", "", "", false);
		dialog.dismiss();
		activity.tracker.trackEvent("log");
	}
}
