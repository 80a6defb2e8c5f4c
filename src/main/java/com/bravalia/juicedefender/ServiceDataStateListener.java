/*
 * Posts message 20 to the worker after 300 ms on every data connection state callback; lastState
 * is updated but does not affect whether the message is posted.
 */
package com.bravalia.juicedefender;

import android.telephony.PhoneStateListener;

final class ServiceDataStateListener extends PhoneStateListener{
	private Service service;
	private int lastState = -1;
	ServiceDataStateListener(Service owner){
		service = owner;
	}
    @Override
	public final void onDataConnectionStateChanged(int state){
    	if (state != lastState){
	    	lastState = state;
    	}
    	service.workerThread.postDelayed(20, 300);
    }
}
