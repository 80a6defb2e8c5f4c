package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

/**
 * Toggle between satellite and map view 
 *
 */
final class SatelliteToggleListener implements View.OnClickListener {
	private final CheckBox checkBox;
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 * @param checkBox Checkbox on the map view
	 */
	SatelliteToggleListener(MapLocation location, CheckBox checkBox) {
		this.location = location;
		this.checkBox = checkBox;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// The state comes from the checkbox given at construction, not from the clicked view.
		location.mapView.setSatellite(checkBox.isChecked());
    }
}
