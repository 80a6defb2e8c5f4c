/*
 * Click handler for tagged check boxes in a QuickBox. It sets each condition from the checked
 * state, then calls the tag's optional handler on the box through reflection and prints any
 * exception.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

final class QuickBoxCheckListener implements View.OnClickListener{
	private QuickBox owner;
	
	QuickBoxCheckListener(QuickBox box){
		owner = box;
	}

	@Override
	public final void onClick(View view){
		final ViewTag tag = (ViewTag)view.getTag();
		final CheckBox checkBox = (CheckBox)view;
		final boolean checked = checkBox.isChecked();
		for(RangeValue condition : tag.conditions){
			// Unchecked gives 1 - target clamped at 0, so targets 0 and 1 swap and larger targets
			// give 0.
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
