package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Receives TOGGLE_MOBILE_DATA (extras mobiledata = "enabled", "disabled" or "allowed", and tag,
 * the requester's name). The tag is kept in the "enabled" list (key -1702478442) or the
 * "disabled" list (1543591513), or dropped from both for "allowed"; CHECK_3RDPARTY then has the
 * running Service apply the lists to mobile data (slot 11, the last tag as the reason).
 */
public final class MobileDataReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		final String mode = intent.getStringExtra("mobiledata");
		final String tag = intent.getStringExtra("tag");
		final List enabled = JuiceDatabase.getStringList(-1702478442);
		final List disabled = JuiceDatabase.getStringList(1543591513);
		enabled.remove(tag);
		disabled.remove(tag);
		if("enabled".equals(mode)){
			enabled.add(tag);
		}else if("disabled".equals(mode)){
			disabled.add(tag);
		}
		JuiceDatabase.setStringListPref(-1702478442, enabled);
		JuiceDatabase.setStringListPref(1543591513, disabled);
		JuiceDatabase.logInfo("JuiceDefender.Service", "Mobile data " + mode + " by " + tag);
		context.sendBroadcast(new Intent("com.bravalia.juicedefender.action.CHECK_3RDPARTY"));
	}
}
