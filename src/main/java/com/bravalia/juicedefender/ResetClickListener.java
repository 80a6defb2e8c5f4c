/*
 * Asks for confirmation before a location reset. A click opens a dialog whose cancel button only
 * closes it and whose proceed button passes both checkboxes to ProceedResetListener, which does
 * the clearing.
 */
package com.bravalia.juicedefender;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.bravalia.juicedefender.beta.R;

final class ResetClickListener implements View.OnClickListener {
	/**
	 * Package-visible because ProceedResetListener reaches the activity through this field.
	 */
	MapLocation location;
	private final CheckBox firstCheckBox;
	private final CheckBox secondCheckBox;
	
	ResetClickListener(MapLocation location, CheckBox firstCheckBox, CheckBox secondCheckBox) {
		this.location = location;
		this.firstCheckBox = firstCheckBox;
		this.secondCheckBox = secondCheckBox;
	}
	
	/**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		new AlertDialog.Builder(location)
			.setMessage(location.getString(R.string.helpautoreset))
			.setNegativeButton(location.getString(R.string.cancel), new CancelDismissListener())
			.setPositiveButton(location.getString(R.string.proceed), new ProceedResetListener(this, firstCheckBox, secondCheckBox))
			.show();
    }
}
