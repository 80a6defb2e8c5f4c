package com.bravalia.juicedefender;

import android.content.Intent;

final class NetworkModeSwitchTask implements Runnable{
	private NetworkModeBox owner;
	private final int mode;

	NetworkModeSwitchTask(NetworkModeBox box, int mode){
		owner = box;
		this.mode = mode;
	}

	@Override
	public final void run(){
		// Broadcasts the switch request with the mode's number, as ServiceWorker does.
		owner.sendBroadcast(new Intent("com.bravalia.juicedefender.system.action.SWITCH_NT").putExtra("mode", mode));
	}
}
