/*
 * Stand-in for the system add-on APK com.bravalia.juicedefender.system (a privileged app that
 * switches 2G/3G/4G, GPS and background data), which cannot be had. It is not in the app's
 * manifest: tests register it at run time with register(Context). It keeps its own network mode
 * and background-data flag, and writes the GPS providers it is sent into Settings.Secure as the add-on does.
 */
package com.bravalia.juicedefender.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

public final class SystemAddonStandIn extends BroadcastReceiver{
	static final String ACTION = "com.bravalia.juicedefender.system.action.";

	/** The network mode (RIL number) last switched to; CHECK_NT answers with it. */
	public int mode;
	/** Background data as last sent with TOGGLE_BACKGROUND_DATA (extra enabled, 1 = on). */
	public boolean backgroundData = true;

	public static SystemAddonStandIn register(Context context){
		final SystemAddonStandIn addon = new SystemAddonStandIn();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION + "SWITCH_NT");
		filter.addAction(ACTION + "CHECK_NT");
		filter.addAction(ACTION + "TOGGLE_GPS");
		filter.addAction(ACTION + "TOGGLE_BACKGROUND_DATA");
		context.registerReceiver(addon, filter);
		return addon;
	}

	@Override
	public final void onReceive(Context context, Intent intent){
		final String action = intent.getAction();
		if((ACTION + "SWITCH_NT").equals(action)){
			// The mode is read as the int ServiceWorker sends; the switch itself always succeeds.
			mode = intent.getIntExtra("mode", mode);
			context.sendBroadcast(new Intent(ACTION + "NT_SWITCHED").putExtra("error", 0));
		}else if((ACTION + "CHECK_NT").equals(action)){
			context.sendBroadcast(new Intent(ACTION + "NT_CHECKED").putExtra("mode", mode));
		}else if((ACTION + "TOGGLE_GPS").equals(action)){
			Settings.Secure.putString(context.getContentResolver(), "location_providers_allowed", intent.getStringExtra("providers"));
		}else if((ACTION + "TOGGLE_BACKGROUND_DATA").equals(action)){
			backgroundData = intent.getIntExtra("enabled", 1) == 1;
		}
	}
}
