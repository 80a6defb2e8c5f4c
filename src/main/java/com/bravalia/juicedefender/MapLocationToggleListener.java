package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

/**
 * Click handler that enters edit mode: it resets shared state and commits the current location
 * first. The edit and reset boxes are hidden and the cancel and save boxes shown while editing.
 */
final class MapLocationToggleListener implements View.OnClickListener{
	private MapLocation location;
	private final CheckBox editBox;
	private final CheckBox resetBox;
	private final CheckBox cancelBox;
	private final CheckBox saveBox;
	
	MapLocationToggleListener(MapLocation owner, final CheckBox editBox, final CheckBox resetBox, final CheckBox cancelBox, final CheckBox saveBox){
		location = owner;
		this.editBox = editBox;
		this.resetBox = resetBox;
		this.cancelBox = cancelBox;
		this.saveBox = saveBox;
	}
	
	@Override
	public final void onClick(View view){
		MapLocation.resetState();
		location.commit();

		editBox.setVisibility(View.GONE);
		resetBox.setVisibility(View.GONE);
		cancelBox.setVisibility(View.VISIBLE);
		saveBox.setVisibility(View.VISIBLE);
		
		// Set before the refresh, so the markers are redrawn with their edit handles.
		location.editMode = true;
		location.refreshMarkers();
	}
}
