/*
 * Click handler that puts a MapLocation into edit mode. It resets shared MapLocation state and
 * commits the owner, hides the first two check boxes and shows the other two, then sets editMode
 * and redraws the markers.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

final class MapLocationToggleListener implements View.OnClickListener{
	private MapLocation location;
	private final CheckBox firstBox;
	private final CheckBox secondBox;
	private final CheckBox thirdBox;
	private final CheckBox fourthBox;
	
	MapLocationToggleListener(MapLocation owner, final CheckBox fstBox, final CheckBox sndBox, final CheckBox trdBox, final CheckBox frthBox){
		location = owner;
		firstBox = fstBox;
		secondBox = sndBox;
		thirdBox = trdBox;
		fourthBox = frthBox;
	}
	
	@Override
	public final void onClick(View view){
		MapLocation.resetState();
		location.commit();

		firstBox.setVisibility(View.GONE);
		secondBox.setVisibility(View.GONE);
		thirdBox.setVisibility(View.VISIBLE);
		fourthBox.setVisibility(View.VISIBLE);
		
		location.editMode = true;
		// refreshMarkers runs last, so it already sees editMode as true.
		location.refreshMarkers();
	}
}
