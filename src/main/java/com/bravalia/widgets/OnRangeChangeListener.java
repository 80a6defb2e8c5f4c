package com.bravalia.widgets;

/**
 * Told by a RangeBar when the user moves a thumb and when the drag ends.
 */
public interface OnRangeChangeListener {

	/**
	 * Called on every change of a thumb's value; values holds one entry per thumb.
	 */
	void onValuesChanged(RangeBar rangeBar, int[] values, boolean fromUser);

	/**
	 * Called when the finger leaves the bar.
	 */
	void onTrackingStopped(RangeBar rangeBar);
}
