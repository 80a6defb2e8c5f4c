package com.bravalia.juicedefender;

import android.content.Context;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

/**
 * Mobile-data widget: the data state ServiceWorker.setData stores on each switch (key 470660842)
 * and the reason (-793663918, stored while a status widget is placed); a tap opens MobileDataBox.
 */
public final class DataWidgetProvider extends WidgetProviderBase{
	public DataWidgetProvider(){
		super(1053564557, "com.bravalia.juicedefender.action.DATAWIDGET_UPDATE");
	}

	@Override
	RemoteViews draw(Context context){
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.datawidget);
		views.setInt(R.id.datawidgetstate, "setImageLevel", JuiceDatabase.getInt(470660842));
		views.setTextViewText(R.id.datawidgetreason, JuiceDatabase.getString(-793663918));
		views.setOnClickPendingIntent(R.id.datawidgetroot, open(context, MobileDataBox.class));
		return views;
	}
}
