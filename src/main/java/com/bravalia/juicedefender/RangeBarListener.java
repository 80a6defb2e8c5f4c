package com.bravalia.juicedefender;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bravalia.widgets.OnRangeChangeListener;
import com.bravalia.widgets.RangeBar;

/**
 * Writes range bar values into the tagged conditions while dragging, and applies the range once
 * tracking stops.
 */
final class RangeBarListener implements OnRangeChangeListener {
	private Main activity;

	RangeBarListener(Main activity) {
		this.activity = activity;
	}
	
	/** 
     * @see com.bravalia.widgets.OnRangeChangeListener#onValuesChanged(com.bravalia.widgets.RangeBar, int[], boolean)
     */
    @Override
    public final void onValuesChanged(RangeBar rangeBar, int[] values, boolean fromUser) {
    	// Only process real user changes
   		if (fromUser) {
   			// Apply the new values to the conditions tied to the view
   			ViewTag tag = (ViewTag) rangeBar.getTag();
			// Values and conditions are paired by index, and surplus entries on either side are
			// ignored when the lengths differ.
			for (int i = 0; i < Math.min(values.length, tag.conditions.length); i++) {
				RangeValue condition = tag.conditions[i];
				condition.setValue(values[i]);
			}
   			// If a checkbox precedes the range bar, update it as well
   			ViewParent parent = rangeBar.getParent();
   			if (parent instanceof ViewGroup) {
   				ViewGroup group = (ViewGroup)parent;
   				// The linked checkbox is the sibling just before the bar. indexOfChild gives -1
   				// when the bar is absent, so index is negative then or when the bar is first.
   				int index = group.indexOfChild(rangeBar) - 1;
   				if (index >= 0) {
   					View checkBox = group.getChildAt(index);
   					if (null != checkBox) {
   						tag = (ViewTag) checkBox.getTag();
   						// Only a tag of kind 'v' marks the linked checkbox.
   						if (tag != null && tag.kind == 'v') {
		// Update the linked checkbox
		activity.viewUpdater.update(checkBox, true, 0);
   						}
   					}
   				}
			}
			// The service needs to be restarted
			activity.restartService = true;
    	}
    }

	/** 
     * @see com.bravalia.widgets.OnRangeChangeListener#onTrackingStopped(com.bravalia.widgets.RangeBar)
     */
    @Override
    public final void onTrackingStopped(RangeBar rangeBar) {
    	// After it's changed, refresh the view
    	activity.refreshState();
		activity.applyRange(rangeBar);
    }
}
