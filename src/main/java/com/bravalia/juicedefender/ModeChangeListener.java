/*
 * StateListener that stores each reported state in a preference and recomputes a stored long from
 * it. State 5 derives the value from the constructor's base value and also stores that base.
 * States 13 and 14, and every state not listed, add or subtract fixed offsets from the previously
 * stored value. State 8 logs a message and sets the value to 5. Any pending App callback is then
 * finished and cleared.
 */
package com.bravalia.juicedefender;

final class ModeChangeListener implements StateListener{
	private final long baseValue;

	ModeChangeListener(long arg){
		baseValue = arg;
	}

	@Override
	public final void onEvent(int state){
		JuiceDatabase.setPref(-793063701, state);
		long newPoll = JuiceDatabase.getLong(1171183387);

		if(state == 5){
			newPoll = baseValue + 2258475450L;
			JuiceDatabase.setPref(-321617621, baseValue);
		}else if(state == 13){
			newPoll = newPoll + 3182733L;
		}else if(state == 14){
			newPoll = newPoll - 101287584L;
		}else if(state == 8) {
			JuiceDatabase.logBytes("JuiceDefender", new byte[]{65, 72, 82, -99, -111, 90, 20, -104, -40, 114, 0, -48, -122, 74, 16, -34, -108, 86, 78, -60, -97, 11, 11, -119, -118, 78, 18, -123, -105, 66, 6, -127, -38, 55});
			newPoll = 5;
		} else{
			newPoll = newPoll - 201582307L;
		}
		
		JuiceDatabase.setPref(1171183387, newPoll);
		// The callback is cleared after finishing, so a later event cannot finish it again.
		if(App.pendingCallback != null){
			App.pendingCallback.finish();
			App.pendingCallback = null;
		}
	}
}
