/*
 * Forwards every click to Main.agree with the Main activity given at construction, whichever view
 * was clicked.
 */
package com.bravalia.juicedefender;

import android.view.View;

/**
 * The intro's agree button.
 */
final class IntroNextListener implements View.OnClickListener {
	/**
	 * Set once by the constructor and passed to Main.agree on each click.
	 */
	private Main activity;

	IntroNextListener(Main activity) {
		this.activity = activity;
	}

	/** 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
		Main.agree(activity);
    }
}
