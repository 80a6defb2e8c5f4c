package com.bravalia.juicedefender;

import android.content.Context;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

/** 1×1 status widget: the status icon (key 113125744, uistatus) and the data reason (-793663918). */
public final class WidgetProvider extends WidgetProviderBase{
	public WidgetProvider(){
		super(-139015689, "com.bravalia.juicedefender.action.WIDGET_UPDATE");
	}

	@Override
	RemoteViews draw(Context context){
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setInt(R.id.widgeticon, "setImageLevel", JuiceDatabase.getInt(113125744));
		views.setTextViewText(R.id.widgetreason, JuiceDatabase.getString(-793663918));
		views.setOnClickPendingIntent(R.id.widgetroot, openSettings(context));
		return views;
	}
}
