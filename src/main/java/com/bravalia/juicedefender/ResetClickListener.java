/*
 * Opens a confirmation dialog with the auto-reset help text when clicked. Cancel is handled by
 * CancelDismissListener; Proceed hands this listener and both checkboxes to ProceedResetListener,
 * which does the reset.
 */
package com.bravalia.juicedefender;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.bravalia.juicedefender.beta.R;

final class ResetClickListener implements View.OnClickListener {
	/**
	 * Package-private so ProceedResetListener can reach the activity through this listener.
	 */
	MapLocation location;
	private final CheckBox editBox;
	private final CheckBox resetBox;
	
	ResetClickListener(MapLocation location, CheckBox editBox, CheckBox resetBox) {
		this.location = location;
		this.editBox = editBox;
		this.resetBox = resetBox;
	}
	
	/**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		new AlertDialog.Builder(location)
			.setMessage(location.getString(R.string.helpautoreset))
			.setNegativeButton(location.getString(R.string.cancel), new CancelDismissListener())
			.setPositiveButton(location.getString(R.string.proceed), new ProceedResetListener(this, editBox, resetBox))
			.show();
    }
}
