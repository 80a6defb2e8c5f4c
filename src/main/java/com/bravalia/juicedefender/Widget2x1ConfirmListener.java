/*
 * On click, completes the 2x1 widget setup. It pushes the widget2x1 layout to the widget id held
 * by the activity, returns RESULT_OK with that id, broadcasts the widget update action and closes
 * the activity.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

final class Widget2x1ConfirmListener implements View.OnClickListener {
	
	private Widget2x1Confirm activity;
	
	Widget2x1ConfirmListener(Widget2x1Confirm widget2x1Confirm) {
		activity = widget2x1Confirm;
	}
	
	@Override
 	public final void onClick(View v) {
	 	AppWidgetManager manager = AppWidgetManager.getInstance(activity);
		 	RemoteViews views = new RemoteViews(activity.getPackageName(), R.layout.widget2x1);
		 	manager.updateAppWidget(activity.appWidgetId, views);
		 	Intent resultValue = new Intent();
	 		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);
	 		// The host adds the widget only when the setup activity returns RESULT_OK with
	 		// EXTRA_APPWIDGET_ID set.
	 		activity.setResult(Activity.RESULT_OK, resultValue);
	 		activity.sendBroadcast(new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE"));
	 		activity.finish();
 	}
}
