package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

/**
 * Hide the reset button and show the check boxes again
 *
 */
final class ShowLocationListener implements View.OnClickListener {
	private final CheckBox firstCheckBox;
	private final CheckBox secondCheckBox;
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 * @param firstCheckBox Checkbox on the map view
	 * @param secondCheckBox Checkbox on the map view
	 */
	ShowLocationListener(MapLocation location, CheckBox firstCheckBox, CheckBox secondCheckBox) {
		this.location = location;
		this.firstCheckBox = firstCheckBox;
		this.secondCheckBox = secondCheckBox;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// Reverses the layout set by ProceedResetListener. resetPending stays true until
		// SaveLocationClickListener clears it on save.
		location.resetButton.setVisibility(View.GONE);
		firstCheckBox.setVisibility(View.VISIBLE);
		secondCheckBox.setVisibility(View.VISIBLE);
		location.resetPending = true;
    }
}
