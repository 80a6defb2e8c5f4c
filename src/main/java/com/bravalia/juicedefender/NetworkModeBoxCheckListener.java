/*
 * Handles a checkbox click by setting each RangeValue in the view's ViewTag, then reflectively
 * invoking the tag's optional handler on the NetworkModeBox; exceptions are only printed.
 */
package com.bravalia.juicedefender;

import android.view.View;
import android.widget.CheckBox;

final class NetworkModeBoxCheckListener implements View.OnClickListener{
	private NetworkModeBox owner;
	
	NetworkModeBoxCheckListener(NetworkModeBox owner){
		this.owner = owner;
	}

	@Override
	public final void onClick(View view){
		final ViewTag tag = (ViewTag)view.getTag();
		final CheckBox checkBox = (CheckBox)view;
		final boolean checked = checkBox.isChecked();
		for(RangeValue condition : tag.conditions){
			// Checked gives target; unchecked gives 1 - target floored at 0, so target 2 unchecked
			// gives 0.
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
