/*
 * Opens the system uninstall screen for the package name given at construction, using an
 * ACTION_DELETE intent with a package: URI, and then finishes Main.
 */
package com.bravalia.juicedefender;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Launches application uninstall activity
 *
 */
final class UninstallClickListener implements View.OnClickListener {
	private Main activity;
	private final String packageName;
	
	UninstallClickListener(Main activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}
	
	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
	    activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+packageName)));
		// finish runs as soon as startActivity returns, so Main closes while the uninstall screen
		// is shown.
		activity.finish();
    }
}
