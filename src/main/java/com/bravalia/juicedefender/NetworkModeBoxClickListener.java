/*
 * Handles a click by calling apply on each RangeValue in the view's ViewTag, in order, then
 * reflectively invoking the tag's optional handler on the NetworkModeBox, printing any exception.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class NetworkModeBoxClickListener implements View.OnClickListener{
	private NetworkModeBox owner;
	
	NetworkModeBoxClickListener(NetworkModeBox owner){
		this.owner = owner;
	}

	@Override
	public final void onClick(View view){
		final ViewTag tag = (ViewTag)view.getTag();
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
