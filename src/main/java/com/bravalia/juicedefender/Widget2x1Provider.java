package com.bravalia.juicedefender;

import android.content.Context;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

/**
 * 2×1 status widget: the status icon, the states (0-5) of data 112975009, Wi-Fi 113548300,
 * network mode 1498447776, 4G 116074 and Bluetooth 117513, and the data reason -793663918.
 */
public final class Widget2x1Provider extends WidgetProviderBase{
	public Widget2x1Provider(){
		super(-2109926771, "com.bravalia.juicedefender.action.WIDGET_UPDATE");
	}

	@Override
	RemoteViews draw(Context context){
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2x1);
		views.setInt(R.id.widget2x1icon, "setImageLevel", JuiceDatabase.getInt(113125744));
		views.setInt(R.id.widgetdatastate, "setImageLevel", JuiceDatabase.getInt(112975009));
		views.setInt(R.id.widgetwifistate, "setImageLevel", JuiceDatabase.getInt(113548300));
		views.setInt(R.id.widgetntstate, "setImageLevel", JuiceDatabase.getInt(1498447776));
		views.setInt(R.id.widget4gstate, "setImageLevel", JuiceDatabase.getInt(116074));
		views.setInt(R.id.widgetbtstate, "setImageLevel", JuiceDatabase.getInt(117513));
		views.setTextViewText(R.id.widget2x1reason, JuiceDatabase.getString(-793663918));
		views.setOnClickPendingIntent(R.id.widget2x1root, openSettings(context));
		return views;
	}
}
