package com.bravalia.juicedefender;

import android.view.View;

/**
 * Just finish the activity, close map 
 *
 */
final class CloseClickListener implements View.OnClickListener {
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 */
	CloseClickListener(MapLocation location) {
		this.location = location;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// Finishes without saving; no result is set here, unlike with the save button.
		location.finish();
    }
}
