package com.bravalia.juicedefender;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Handle events when the user selects an item from the list prompt
 *
 */
final class SelectItemListener implements DialogInterface.OnClickListener {
	private Main activity;
	private final ArrayList items;

	/**
	 * Constructor
	 * @param activity
	 * @param items
	 */
	SelectItemListener(Main activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	/** 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
		// Item 0 leaves the boolean false but still stores its string. which must be a valid index
		// into items, in the order the list shows.
		JuiceDatabase.setBoolPref(969435521, which > 0);
    	JuiceDatabase.setStringPref(127547502, (String) items.get(which));
		activity.refreshState();
    }
}
