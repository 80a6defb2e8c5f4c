/*
 * Skip button handler for the training screen: a click resets the activity's training state to 0
 * and closes it.
 */
package com.bravalia.juicedefender;

import android.view.View;

final class AppTrainingSkipListener implements View.OnClickListener {
	private AppTraining activity;
	
	AppTrainingSkipListener(AppTraining activity) {
		this.activity = activity;
	}

	@Override
    public final void onClick(View view) {
		activity.trainingState = 0;
		activity.finish();
	}

}
