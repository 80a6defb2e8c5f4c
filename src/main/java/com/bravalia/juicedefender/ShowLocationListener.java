package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

/**
 * Hide the reset button and show the check boxes again
 *
 */
final class ShowLocationListener implements View.OnClickListener {
	private final CheckBox editBox;
	private final CheckBox resetBox;
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 * @param editBox the edit box on the map view
	 * @param resetBox the reset box on the map view
	 */
	ShowLocationListener(MapLocation location, CheckBox editBox, CheckBox resetBox) {
		this.location = location;
		this.editBox = editBox;
		this.resetBox = resetBox;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		// Reverses the layout set by ProceedResetListener. resetPending stays true until
		// SaveLocationClickListener clears it on save.
		location.showButton.setVisibility(View.GONE);
		editBox.setVisibility(View.VISIBLE);
		resetBox.setVisibility(View.VISIBLE);
		location.resetPending = true;
    }
}
