/*
 * Mirrors the phone's call state into the worker thread's callActive flag, counting ringing as
 * well as off-hook as active. When a call ends, lastSyncToggle is stamped with the current
 * wall-clock time.
 */
package com.bravalia.juicedefender;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class ServiceCallStateListener extends PhoneStateListener{
	private Service service;
	
	ServiceCallStateListener(Service owner){
		service = owner;
	}
	
    @Override
	public final void onCallStateChanged(int state, String incomingNumber) {
    	boolean active = (state == TelephonyManager.CALL_STATE_OFFHOOK) || (state == TelephonyManager.CALL_STATE_RINGING);
    	// This runs before the flag is updated below; after the update the move from active to
    	// idle could no longer be seen.
    	if(service.workerThread.callActive && !active){
    		service.workerThread.lastSyncToggle = System.currentTimeMillis();
    	}
    	// Message 35 is posted only when the state really changes, and only while bluetoothOnCall is set.
    	if(service.workerThread.callActive != active){
	    	service.workerThread.callActive = active;
	    	if(service.bluetoothOnCall){
	    		service.workerThread.postDelayed(35, 300);
	    	}
    	}
    }
}
