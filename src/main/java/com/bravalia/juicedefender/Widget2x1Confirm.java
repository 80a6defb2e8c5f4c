package com.bravalia.juicedefender;

import android.view.View;

/**
 * Configure screen of the 2×1 status widget.
 */
public final class Widget2x1Confirm extends WidgetConfirm{
	@Override
	View.OnClickListener confirmListener(){
		return new Widget2x1ConfirmListener(this);
	}
}
