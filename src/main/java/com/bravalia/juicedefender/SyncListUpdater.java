/*
 * Runs on the UI thread to install the prepared adapter on the sync activity and close the
 * progress dialog. A failure to dismiss the dialog is only logged.
 */
package com.bravalia.juicedefender;

import android.app.ProgressDialog;

final class SyncListUpdater implements Runnable {
	
	private SyncLoader loader;
	private final ProgressDialog dialog;
	
	SyncListUpdater(SyncLoader loader, ProgressDialog dialog) {
		this.loader = loader;
		this.dialog = dialog;
	}
	
	@Override
    public final void run() {
		loader.activity.setListAdapter(loader.activity.adapter);
		try {
			dialog.dismiss();
		} catch (Exception e) {
			App.logException(e);
		}
	}

}
