/*
 * Runnable that clears the NetworkModeBox's pending state, cancels its progress dialog, and
 * finishes the box, in that order.
 */
package com.bravalia.juicedefender;

import android.app.ProgressDialog;

final class NetworkModeFinishTask implements Runnable{
	private NetworkModeBox owner;
	private final ProgressDialog dialog;
	
	NetworkModeFinishTask(NetworkModeBox owner, ProgressDialog dialog){
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void run(){
		owner.clearPending();
		dialog.cancel();
		owner.finish();
	}
}
