/*
 * Keeps the visibility of the map location text view in step with a compound button's checked
 * state.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CompoundButton;

import com.bravalia.juicedefender.beta.R;

/**
 * Show or hide location information 
 *
 */
final class LocationTextToggleListener implements CompoundButton.OnCheckedChangeListener {
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 */
	LocationTextToggleListener(MapLocation location) {
		this.location = location;
	}

	/** 
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked uses GONE rather than INVISIBLE, so the text stops taking layout space; the
		// view is looked up by id on every change.
		location.findViewById(R.id.maploctext).setVisibility(isChecked? View.VISIBLE : View.GONE);
    }
}
