package com.bravalia.juicedefender;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by the Service when an untrained app comes to the front (extras "pname", the package
 * hash, "label" and "ext"). The chosen rule moves the app from the untrained list to that rule's
 * list, and the Service is asked to load the lists again. Skip leaves it untrained. With "ext" all
 * four rules are offered, otherwise enable and do nothing.
 */
public final class AppTraining extends Activity implements View.OnClickListener {
	/** The chosen rule, 1 to 4 as in the Apps list; 0 keeps the app untrained. */
	int trainingState = 0;

	private int hash;
	private String label;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apptraining);
		hash = getIntent().getIntExtra("pname", 0);
		label = getIntent().getStringExtra("label");
		final boolean extended = getIntent().getBooleanExtra("ext", false);

		((TextView) findViewById(R.id.trainingtext)).setText(getString(R.string.trainingprompt, label));
		findViewById(R.id.trainenable).setOnClickListener(this);
		findViewById(R.id.trainenableoff).setOnClickListener(this);
		findViewById(R.id.traindisable).setOnClickListener(this);
		findViewById(R.id.traindonothing).setOnClickListener(this);
		findViewById(R.id.trainskip).setOnClickListener(new AppTrainingSkipListener(this));
		if (!extended) {
			findViewById(R.id.trainenableoff).setVisibility(View.GONE);
			findViewById(R.id.traindisable).setVisibility(View.GONE);
		}
	}

	public void onClick(View view) {
		final int id = view.getId();
		trainingState = id == R.id.trainenable ? 1 : id == R.id.trainenableoff ? 2 : id == R.id.traindisable ? 3 : 4;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing() && trainingState != 0) {
			save();
		}
	}

	private void save() {
		for (int i = 0; i < Apps.CHOICE_PREFS.length; i++) {
			final List hashes = new ArrayList();
			for (int h : JuiceDatabase.getIntArray(Apps.CHOICE_PREFS[i])) {
				if (h != hash) {
					hashes.add(h);
				}
			}
			if (i == trainingState) {
				hashes.add(hash);
			}
			Apps.saveSorted(Apps.CHOICE_PREFS[i], hashes);
		}
		if (trainingState <= 3) {
			JuiceDatabase.setStringPref(hash, label);
		}
		sendBroadcast(new Intent("com.bravalia.juicedefender.action.LOAD_APPS"));
	}
}
