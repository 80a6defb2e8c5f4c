package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import com.bravalia.juicedefender.beta.R;

/**
 * Configure screen of the network-mode widget. It answers RESULT_CANCELED unless the confirm button is
 * pressed, so leaving it does not add the widget.
 */
public final class NetworkModeWidgetConfirm extends Activity{
	int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setContentView(R.layout.widgetconfirm);
		findViewById(R.id.widgetconfirmbutton).setOnClickListener(new NetworkModeWidgetClickListener(this));
	}
}
