/*
 * Pressing this button starts a two-step confirmation: it sets preference 941860740 to true,
 * refreshes Main and opens a second, cancelable prompt. AospForcedOkListener,
 * AospForcedCancelListener and AospForcedDismissListener handle that prompt's outcomes, and each
 * of them writes the preference back to false.
 */
package com.bravalia.juicedefender;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bravalia.juicedefender.beta.R;

final class AospForcedListener implements DialogInterface.OnClickListener {
	final Main activity;

	AospForcedListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		JuiceDatabase.setBoolPref(941860740, true);
		// Refresh views (we've changed setting)
		activity.refreshState();
		// Passing this as the parent lets the follow-up listeners reach the activity field to
		// refresh views and start setup.
		new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.setupaospforcedtitle))
			.setMessage(activity.getString(R.string.setupaospforcedprompt2))
			.setPositiveButton(activity.getString(R.string.setupaospforcedok2),
					new AospForcedOkListener(this))
			.setNegativeButton(activity.getString(R.string.setupaospforcedcancel2),
					new AospForcedCancelListener(this))
			.setCancelable(true)
			.setOnCancelListener(new AospForcedDismissListener(this))
			.show();
    }
}
