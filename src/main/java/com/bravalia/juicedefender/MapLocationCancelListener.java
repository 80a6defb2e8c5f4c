/*
 * Click handler that reloads locations through JuiceDatabase, then turns edit mode off, clears the
 * changed flag and refreshes the owning MapLocation.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class MapLocationCancelListener implements View.OnClickListener{
	private MapLocation location;
	
	MapLocationCancelListener(MapLocation owner){
		location = owner;
	}
	
	@Override
	public final void onClick(View view){
		JuiceDatabase.loadLocations();
		
		location.editMode = false;
		location.changed = false;
		location.refresh();
	}
}
