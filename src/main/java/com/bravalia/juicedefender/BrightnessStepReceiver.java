/*
 * Broadcast receiver that raises the minimum-brightness screen's value by a step of 100 and
 * redraws it. The step of 100 equals one stored unit, because the OK handler divides by 100.
 */
package com.bravalia.juicedefender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BrightnessStepReceiver extends BroadcastReceiver {
	
	private SetMinBrightness activity;
	
	BrightnessStepReceiver(SetMinBrightness activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context receiverContext, Intent receivedIntent) {
		activity.brightness += 100;
		activity.updateBrightness();
	}

}
