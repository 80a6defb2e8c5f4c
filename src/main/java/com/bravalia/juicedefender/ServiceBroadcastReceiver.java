/*
 * Turns system and app broadcasts into work for the service, most often by posting a numbered
 * message to workerThread at once or after a 300 or 3000 ms delay. The action's hashCode is
 * compared first with hashes held on Service, then the action string is compared with fixed names.
 * Some branches instead update JuiceDatabase preferences, log, or send the app's
 * TOGGLE_MOBILE_DATA broadcast. The network-mode branches read and clear
 * service.networkModeSwitching, and shutdown stops the worker and the service.
 */
package com.bravalia.juicedefender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;

final class ServiceBroadcastReceiver extends BroadcastReceiver{
	private Service service;

	ServiceBroadcastReceiver(Service owner){
		service = owner;
	}

	@Override
	public final void onReceive(Context context, Intent intent){
		final String action = intent.getAction();
		// Computed once and compared with Service's hash fields, so those branches match on the
		// hash alone.
		final int hash = action.hashCode();
		
		if(hash == Service.wifiStateChangedHash){
			final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			// Only the settled enabled and disabled states post message 21; the transitions
			// between them are ignored.
			if(state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED){
				service.workerThread.postDelayed(21, 300);
			}else if(state == WifiManager.WIFI_STATE_UNKNOWN){
				JuiceDatabase.setPref(-787985484, 0);
			}
		}else if(hash == Service.connectivityChangeHash) {
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo activeInfo = service.connectivityManager.getActiveNetworkInfo();
			if(activeInfo != null){
				JuiceDatabase.logVerbose("JuiceDefender.Service", "Connectivity: " + activeInfo.toString());
			}
			State state = netInfo.getState();
			// Only CONNECTED and DISCONNECTED post message 3, after 3000 ms; other states are
			// ignored.
			if(state == State.CONNECTED || state == State.DISCONNECTED){
				service.workerThread.postDelayed(3, 3000);
			}
		} else {
			// Index j in Service.actionHashes maps to message 100 + j, so the third entry posts
			// 102 at once, and no later branch is tried.
			for(int j = 0; j < Service.actionHashes.length; j++) {
				if(hash == Service.actionHashes[j]) {
					service.workerThread.postImmediate(100 + j);
					return;
				}
			}
			if("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action)) {
				service.workerThread.postDelayed(22, 300);
			}else if("com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(action)){
				service.workerThread.postDelayed(23, 300);
			}else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if(state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON){
					service.workerThread.postDelayed(30, 300);
				}
			}else if(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)){
				service.workerThread.postDelayed(25, 300);
			}else if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)){
				service.workerThread.postDelayed(24, 300);
			}else if("android.net.conn.TETHER_STATE_CHANGED".equals(action)) {
				ArrayList<?> active = intent.getParcelableArrayListExtra("activeArray");
				// Tethering counts as on when the active list is non-empty. Only a change from the
				// stored flag is logged, saved and broadcast, with mobile data "enabled" while on
				// and "allowed" when off.
				boolean enabled = active != null && active.size() > 0;
				if(enabled != JuiceDatabase.getBool(-2087009220)){
					JuiceDatabase.logInfo("JuiceDefender.Service", "Tethering " + Service.getEnabledText(enabled));
					JuiceDatabase.setBoolPref(-2087009220, enabled);
					service.sendBroadcast(new Intent("com.bravalia.juicedefender.action.TOGGLE_MOBILE_DATA").putExtra("mobiledata", (enabled ? "enabled" : "allowed")).putExtra("tag", service.getString(R.string.tether)));
				}
			} else if("com.bravalia.juicedefender.system.action.NT_CHECKED".equals(action)){
				// Ignored while a switch is in progress. A missing mode falls back to
				// networkModeB.
				if(!service.networkModeSwitching) {
					int mode = intent.getIntExtra("mode", service.networkModeB);
					service.workerThread.toggleApp(mode);
				}
			} else if("com.bravalia.juicedefender.system.action.NT_SWITCHED".equals(action)){
				// Any switch result ends the switch in progress.
				service.networkModeSwitching = false;
				final int error = intent.getIntExtra("error", 0);
				// Mode counts as enabled unless the preference holds 1. Error 0 records the stat;
				// 3 or more gives up; 1 or 2 resets the preference, blocks this call for 3 s and
				// requests mode 2 if enabled, else 1.
				final boolean enabled = JuiceDatabase.getInt(1532988424) != 1;
				if(error == 0){
					JuiceDatabase.recordStatEvent(JuiceDatabase.STAT_MODE_SWITCH, !enabled, service.nowMs);
					JuiceDatabase.logInfo("JuiceDefender.Service", "Network mode " + Service.getEnabledText(enabled));
				}else if(error >= 3){
					JuiceDatabase.logError("JuiceDefender.Service", "Error switching network mode, giving up");
					JuiceDatabase.setPref(1532988424, 0);
				}else{
					JuiceDatabase.logWarning("JuiceDefender.Service", "Error switching network mode, trying again...");
					JuiceDatabase.setPref(1532988424, 0);
					SystemClock.sleep(3000);
					service.workerThread.setNetworkMode(enabled ? 2 : 1);
				}
			} else if("com.bravalia.juicedefender.action.MMS_RECEIVER".equals(action)) {
				JuiceDatabase.logInfo("JuiceDefender.Service", "MMS sent or received");
				// enable mobile data, allow it to be turned off again in 3 minutes
				service.sendBroadcast(new Intent("com.bravalia.juicedefender.action.TOGGLE_MOBILE_DATA").putExtra("mobiledata", "enabled").putExtra("tag", "MMS"));
				// Create an Intent broadcast.
				final Intent mmsIntent = new Intent("com.bravalia.juicedefender.action.TOGGLE_MOBILE_DATA").putExtra("mobiledata", "allowed").putExtra("tag", "MMS");
				// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for every
				// MMS, and AlarmManager.set replaces an existing alarm for it, so each MMS pushes
				// the "allowed" broadcast to 3 minutes after the latest one.
				final PendingIntent pending = PendingIntent.getBroadcast(service, 0, mmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Set the Alarm to sometime in 3 minutes.
				service.alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 60 * 1000, pending);
			}else if(Intent.ACTION_SHUTDOWN.equals(action)) {
				// Shutdown order: the stop flags are set first, queued worker messages are
				// dropped, and applySettings(true) runs directly on this thread before the
				// worker's looper is quit and the service stopped.
				JuiceDatabase.logWarning("JuiceDefender.Service", "Device shutting down, restoring previous state");
				service.workerThread.started = false;
				Service.shuttingDown = true;
				service.workerThread.clearMessages();
				service.workerThread.applySettings(true);
				service.workerThread.handler.getLooper().quit();
				service.stopSelf();
			}
		}
	}
}
