/*
 * Runnable that broadcasts the CHECK_NT action, then cancels the progress dialog and finishes the
 * NetworkModeBox. The broadcast goes out before the box is closed.
 */
package com.bravalia.juicedefender;

import android.app.ProgressDialog;
import android.content.Intent;

final class NetworkModeCheckTask implements Runnable{
	private NetworkModeBox owner;
	private final ProgressDialog dialog;

	NetworkModeCheckTask(NetworkModeBox box, ProgressDialog dialog){
		owner = box;
		this.dialog = dialog;
	}

	@Override
	public final void run(){
		owner.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.CHECK_NT"));
		dialog.cancel();
		owner.finish();
	}
}
