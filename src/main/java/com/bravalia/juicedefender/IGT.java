package com.bravalia.juicedefender;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The device report: every device field that the reports send, for the user to read.
 */
public class IGT extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		text.setText(App.deviceReport(this, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}));
		text.setTextIsSelectable(true);
		setContentView(text);
	}
}
