/*
 * Turns vertical drags into brightness changes on the activity: each move adds the pixels
 * travelled upward since the previous event to its brightness field and calls updateBrightness.
 */
package com.bravalia.juicedefender;

import android.view.MotionEvent;
import android.view.View;

final class BrightnessTouchListener implements View.OnTouchListener {
	
	private SetMinBrightness activity;
	
	BrightnessTouchListener(SetMinBrightness activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		boolean result = true;
		// Returning false leaves other actions unhandled.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				activity.lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
			    float y = event.getY();
			    // Screen y grows downward, so dragging up raises brightness; lastY 300 to y 280
			    // adds 20.
			    float delta = activity.lastY - y;
			    activity.brightness += (int) delta;
				activity.updateBrightness();
			    activity.lastY = y;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

}
