package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravalia.juicedefender.beta.R;

/**
 * Mobile data choice opened from the data widget. The choice is kept under key 497929868 (2 on,
 * 1 off, 0 none; Main.clearApiHooks resets it with the request lists) and sent as a
 * TOGGLE_MOBILE_DATA request tagged with the widget's name.
 */
public final class MobileDataBox extends Activity{
	public final View.OnClickListener checkListener = new MobileDataBoxCheckListener(this);
	public final View.OnClickListener radioListener = new MobileDataBoxClickListener(this);
	private ViewBinder binder;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobiledatabox);
		binder = new ViewBinder(this, findViewById(R.id.mobiledataboxroot));
	}

	@Override
	protected void onResume(){
		super.onResume();
		binder.refresh();
	}

	public void applyMobileData(){
		binder.refresh();
		final int choice = JuiceDatabase.getInt(497929868);
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.TOGGLE_MOBILE_DATA")
				.putExtra("mobiledata", choice == 2 ? "enabled" : choice == 1 ? "disabled" : "allowed")
				.putExtra("tag", getString(R.string.widgettag)));
	}
}
