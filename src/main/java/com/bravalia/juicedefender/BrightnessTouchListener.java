/*
 * Turns vertical drags on a view into brightness changes on the minimum-brightness screen, using
 * the activity's lastY as the shared drag anchor.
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
		switch (event.getAction()) {
			// ACTION_DOWN only records where the drag starts; ACTION_UP is consumed with no
			// change.
			case 0:
				activity.lastY = event.getY();
				break;
			case 1:
				break;
			case 2:
			    float update = event.getY();
			    // Screen y grows downward, so dragging up gives a positive delta: moving from
			    // y=300 to y=260 adds 40.
			    float delta = activity.lastY - update;
			    activity.brightness += (int) delta;
				activity.updateBrightness();
			    activity.lastY = update;
				break;
			// Other actions are reported as unhandled.
			default:
				result = false;
				break;
		}
		return result;
	}

}
