package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravalia.juicedefender.beta.R;

/**
 * 2G/3G/4G choice opened from the network-mode widget. A radio writes the RIL mode under key
 * -1280188371 ("ntwidgetmode", the mode the widget shows); switchMode sends it to the system
 * add-on while a progress dialog shows.
 */
public final class NetworkModeBox extends Activity{
	public final View.OnClickListener checkListener = new NetworkModeBoxCheckListener(this);
	public final View.OnClickListener radioListener = new NetworkModeBoxClickListener(this);
	private ViewBinder binder;
	private View root;

	/** The name of a RIL mode as the worker gives it: "2G", "3G", "4G" or "unknown!" (CDMA phones use other modes). */
	static String modeName(int mode){
		final boolean cdma = JuiceDatabase.getInt(-1028037208) == 2;
		return mode == (cdma ? 4 : 0) ? "3G" : mode == (cdma ? 5 : 1) ? "2G" : mode == (cdma ? 8 : 9) ? "4G" : "unknown!";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.networkmodebox);
		root = findViewById(R.id.networkmodeboxroot);
		binder = new ViewBinder(this, root);
	}

	@Override
	protected void onResume(){
		super.onResume();
		binder.refresh();
	}

	/**
	 * Marks the switch pending (key -691609907, "ntwidgetpending") and sends it. 3 s later, with the
	 * Service controlling the network mode (keys 1836207775 and -794460488), CHECK_NT lets the
	 * add-on report the new mode to the Service and the widget; otherwise the mark is cleared.
	 */
	public void switchMode(){
		binder.refresh();
		JuiceDatabase.setBoolPref(-691609907, true);
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.NTMODEWIDGET_UPDATE"));
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.networkmodetitle),
				getString(R.string.switchingnetworkmode), true, false);
		root.post(new NetworkModeSwitchTask(this, JuiceDatabase.getInt(-1280188371)));
		root.postDelayed(JuiceDatabase.getBool(1836207775) && JuiceDatabase.getBool(-794460488)
				? new NetworkModeCheckTask(this, progress) : new NetworkModeFinishTask(this, progress), 3000L);
	}

	void clearPending(){
		JuiceDatabase.setBoolPref(-691609907, false);
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.NTMODEWIDGET_UPDATE"));
	}
}
