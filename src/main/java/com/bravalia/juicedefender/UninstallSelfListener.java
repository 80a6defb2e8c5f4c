package com.bravalia.juicedefender;

import android.view.View;

/**
 * Launches the uninstall activity for this app's own package, through UninstallClickListener
 *
 */
final class UninstallSelfListener implements View.OnClickListener {
	private final UninstallClickListener uninstall;

	UninstallSelfListener(Main activity) {
		uninstall = new UninstallClickListener(activity, activity.getPackageName());
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		uninstall.onClick(v);
    }
}
