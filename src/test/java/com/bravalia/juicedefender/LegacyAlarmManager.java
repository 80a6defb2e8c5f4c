package com.bravalia.juicedefender;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * AlarmManager as Android runs it for an app that targets an SDK below 24, as this one does:
 * cancel(null) is logged and ignored there, and the alarm service drops an alarm that has no
 * PendingIntent, where Robolectric's shadow throws.
 */
@Implements(AlarmManager.class)
public class LegacyAlarmManager extends ShadowAlarmManager {
	@Implementation
	@Override
	protected void cancel(PendingIntent operation) {
		if (operation != null) {
			super.cancel(operation);
		}
	}

	@Implementation
	@Override
	protected void set(int type, long triggerAtTime, PendingIntent operation) {
		if (operation != null) {
			super.set(type, triggerAtTime, operation);
		}
	}

	@Implementation
	@Override
	protected void setRepeating(int type, long triggerAtTime, long interval, PendingIntent operation) {
		if (operation != null) {
			super.setRepeating(type, triggerAtTime, interval, operation);
		}
	}

	@Implementation
	@Override
	protected void setInexactRepeating(int type, long triggerAtTime, long interval, PendingIntent operation) {
		if (operation != null) {
			super.setInexactRepeating(type, triggerAtTime, interval, operation);
		}
	}
}
