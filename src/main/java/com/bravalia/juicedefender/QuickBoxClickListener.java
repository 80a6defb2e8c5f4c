/*
 * Runs apply on each RangeValue in the clicked view's ViewTag, then reflectively invokes the tag's
 * optional handler on the QuickBox, printing any exception.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class QuickBoxClickListener implements View.OnClickListener{
	private QuickBox owner;

	QuickBoxClickListener(QuickBox box){
		owner = box;
	}

	@Override
	public final void onClick(View view){
		ViewTag tag = (ViewTag)view.getTag();
		for(RangeValue condition : tag.conditions){
			condition.apply();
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
