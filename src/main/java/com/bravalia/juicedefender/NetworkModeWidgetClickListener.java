package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

final class NetworkModeWidgetClickListener implements View.OnClickListener{
	private NetworkModeWidgetConfirm confirm;

	NetworkModeWidgetClickListener(NetworkModeWidgetConfirm configure){
		confirm = configure;
	}

	@Override
	public final void onClick(View view){
		// The confirm activity itself serves as the Context.
		Context context = confirm;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Get the layout for the App Widget
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ntmodewidget);

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(confirm.appWidgetId, views);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The widget host expects RESULT_OK with this widget id; without it the configuration
		// counts as cancelled and the widget is not added.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, confirm.appWidgetId);
		confirm.setResult(Activity.RESULT_OK, resultValue);
		// Only the bare layout was pushed above, so this broadcast asks for the widget's content
		// to be filled in.
		confirm.sendBroadcast(new Intent("com.bravalia.juicedefender.action.NTMODEWIDGET_UPDATE"));

		confirm.finish();
	}
}
