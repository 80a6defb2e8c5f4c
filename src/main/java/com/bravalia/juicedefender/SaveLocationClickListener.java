package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.View;

/**
 * Handle clicks to the save button 
 *
 */
final class SaveLocationClickListener implements View.OnClickListener {
	private MapLocation location;
	
	/**
	 * Constructor 
	 * @param location the MapLocation activity
	 */
	SaveLocationClickListener(MapLocation location) {
		this.location = location;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// If sampling is still running, it is stopped before the current range is read and saved.
		if (location.waiting) {
			location.place.stopSampling();
		}
		
		location.place.range = location.place.readCurrent();
		JuiceDatabase.saveLocation(location.place);
		// Notify the main activity of the saved location
		location.setResult(Activity.RESULT_OK);
		// With waiting false, later fixes no longer update or save through MapLocationListener.
		location.resetPending = false;
		location.waiting = false;
		// Show the new values
		location.refreshView();
    }
}
