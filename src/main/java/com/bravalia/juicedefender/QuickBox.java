package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravalia.juicedefender.beta.R;

/**
 * Quick settings opened from the notification: a temporary all-on/all-off mode and the night and
 * peak schedules started by hand. Each handler hands its change to the running Service by the
 * Service's own broadcasts.
 */
public final class QuickBox extends Activity{
	// Looked up by ViewBinder: 'c' tags get checkListener, 'r' tags radioListener.
	public final View.OnClickListener checkListener = new QuickBoxCheckListener(this);
	public final View.OnClickListener radioListener = new QuickBoxClickListener(this);
	private ViewBinder binder;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickbox);
		binder = new ViewBinder(this, findViewById(R.id.quickboxroot));
	}

	@Override
	protected void onResume(){
		super.onResume();
		binder.refresh();
	}

	/** Key -1895564510 (2 all on, 1 all off, 0 automatic) goes to the worker as messages 113-115. */
	public void setTemporary(){
		binder.refresh();
		final int mode = JuiceDatabase.getInt(-1895564510);
		sendBroadcast(new Intent(mode == 2 ? "com.bravalia.juicedefender.action.NOTIFICATION_ENABLE"
				: mode == 1 ? "com.bravalia.juicedefender.action.NOTIFICATION_DISABLE"
				: "com.bravalia.juicedefender.action.NOTIFICATION_CLEAR"));
	}

	/** Key -897072630 (night active) starts the night without its checks, or ends it. */
	public void toggleNight(){
		binder.refresh();
		sendBroadcast(new Intent(JuiceDatabase.getBool(-897072630) ? "com.bravalia.juicedefender.action.NIGHT_START_FORCED"
				: "com.bravalia.juicedefender.action.NIGHT_STOP"));
	}

	/** Key -1568940655 (peak active) starts or ends the peak schedule. */
	public void togglePeak(){
		binder.refresh();
		sendBroadcast(new Intent(JuiceDatabase.getBool(-1568940655) ? "com.bravalia.juicedefender.action.PEAK_START"
				: "com.bravalia.juicedefender.action.PEAK_STOP"));
	}
}
