/*
 * Runs when the user confirms the reset dialog built by ResetClickListener: it rearranges the
 * MapLocation screen, then clears the stored locations through MapLocation.clearLocations.
 */
package com.bravalia.juicedefender;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

final class ProceedResetListener implements DialogInterface.OnClickListener {
	/**
	 * Only used to reach its MapLocation activity through the listener's package-private location
	 * field.
	 */
	private ResetClickListener parent;
	/**
	 * The same boxes ResetClickListener was given, passed on unchanged.
	 */
	private final CheckBox editBox;
	private final CheckBox resetBox;
	
	ProceedResetListener(ResetClickListener parent, CheckBox editBox, CheckBox resetBox) {
		this.parent = parent;
		this.editBox = editBox;
		this.resetBox = resetBox;
	}
	
	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		// Hides both checkboxes and shows the Show button, disabled, before clearing.
		// ShowLocationListener reverses this layout.
		editBox.setVisibility(View.GONE);
		resetBox.setVisibility(View.GONE);
		parent.location.showButton.setEnabled(false);
		parent.location.showButton.setVisibility(View.VISIBLE);
		// Clear!
		MapLocation.clearLocations(parent.location);
    }
}
