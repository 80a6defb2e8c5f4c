/*
 * Handles a checkbox click by setting each RangeValue in the view's ViewTag, then reflectively
 * calling the tag's optional handler on the MobileDataBox; exceptions are only printed.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

final class MobileDataBoxCheckListener implements View.OnClickListener{
	private MobileDataBox owner;
	
	MobileDataBoxCheckListener(MobileDataBox box){
		owner = box;
	}

	@Override
	public final void onClick(View view){
		final ViewTag tag = (ViewTag)view.getTag();
		final CheckBox checkBox = (CheckBox)view;
		final boolean checked = checkBox.isChecked();
		for(RangeValue condition : tag.conditions){
			// Checked gives target; unchecked gives 1 - target floored at 0, e.g. target 2 gives
			// 0.
			condition.setValue(Math.max(0, checked ? condition.target : 1 - condition.target));
		}
		if(tag.handler != null){
			try{
				tag.handler.invoke(owner, (Object[])null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
