package com.bravalia.juicedefender;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Base of the home-screen widgets. While one is placed its flag key is set, which makes
 * ServiceWorker store the status values and send the widget's update broadcast. That broadcast
 * redraws every placed instance from the stored values.
 */
abstract class WidgetProviderBase extends AppWidgetProvider{
	private final int flag;
	private final String action;

	WidgetProviderBase(int flag, String action){
		this.flag = flag;
		this.action = action;
	}

	abstract RemoteViews draw(Context context);

	@Override
	public void onEnabled(Context context){
		JuiceDatabase.setBoolPref(flag, true);
	}

	@Override
	public void onDisabled(Context context){
		JuiceDatabase.setBoolPref(flag, false);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids){
		manager.updateAppWidget(ids, draw(context));
	}

	@Override
	public void onReceive(Context context, Intent intent){
		if(action.equals(intent.getAction())){
			redraw(context);
		}else{
			super.onReceive(context, intent);
		}
	}

	final void redraw(Context context){
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
	}

	/** A tap opens the given box in a new task. */
	static PendingIntent open(Context context, Class<?> box){
		return PendingIntent.getActivity(context, 0, new Intent(context, box).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** A tap opens the settings for the level, as the notification's tap does. */
	static PendingIntent openSettings(Context context){
		return open(context, App.level >= 3 ? LauncherUltimate.class : App.level == 2 ? LauncherPlus.class : Launcher.class);
	}
}
