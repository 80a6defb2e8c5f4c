package com.bravalia.juicedefender;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;

import com.bravalia.juicedefender.beta.R;

/**
 * Configure screen of the 1×1 status widget, and the base of the other widgets' ones. It answers
 * RESULT_CANCELED unless the confirm button is pressed, so leaving it does not add the widget.
 */
public class WidgetConfirm extends Activity{
	int appWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setContentView(R.layout.widgetconfirm);
		findViewById(R.id.widgetconfirmbutton).setOnClickListener(confirmListener());
	}

	/** What the confirm button does: push this widget's first layout and return its id. */
	View.OnClickListener confirmListener(){
		return new WidgetConfirmListener(this);
	}
}
