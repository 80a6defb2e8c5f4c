package com.bravalia.juicedefender;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

/**
 * Network-mode widget: the network-mode state ServiceWorker.setNetworkMode stores on each switch
 * (key 1532988424) and the name of the mode the add-on last reported (-1280188371), marked while a
 * switch from NetworkModeBox is pending (-691609907). A tap opens NetworkModeBox.
 */
public final class NetworkModeWidgetProvider extends WidgetProviderBase{
	public NetworkModeWidgetProvider(){
		super(-976222162, "com.bravalia.juicedefender.action.NTMODEWIDGET_UPDATE");
	}

	@Override
	public void onReceive(Context context, Intent intent){
		// The add-on's answer to CHECK_NT carries the current mode and ends a pending switch.
		if("com.bravalia.juicedefender.system.action.NT_CHECKED".equals(intent.getAction())){
			JuiceDatabase.setIntPref(-1280188371, intent.getIntExtra("mode", JuiceDatabase.getInt(-1280188371)));
			JuiceDatabase.setBoolPref(-691609907, false);
			redraw(context);
		}else{
			super.onReceive(context, intent);
		}
	}

	@Override
	RemoteViews draw(Context context){
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ntmodewidget);
		views.setInt(R.id.ntwidgetstate, "setImageLevel", JuiceDatabase.getInt(1532988424));
		views.setTextViewText(R.id.ntwidgetmode, NetworkModeBox.modeName(JuiceDatabase.getInt(-1280188371))
				+ (JuiceDatabase.getBool(-691609907) ? context.getString(R.string.pendingsuffix) : ""));
		views.setOnClickPendingIntent(R.id.ntwidgetroot, open(context, NetworkModeBox.class));
		return views;
	}
}
