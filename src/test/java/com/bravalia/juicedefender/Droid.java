package com.bravalia.juicedefender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Test helpers: the device as Android runs the app (the Service started from an intent, its
 * worker's messages run) and the tag-bound views found by what their tags name.
 */
final class Droid {
	private Droid() {
	}

	/** The device's battery, as its sticky broadcast tells it: level in percent, plugged 0 none, 1 AC, 2 USB. */
	static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra("level", level).putExtra("scale", 100).putExtra("plugged", plugged));
	}

	/**
	 * Creates the Service and hands it the intent as Android does, then lets its worker run. The
	 * device has a battery (80 %, unplugged) unless the test set one.
	 */
	static Service startService(Intent intent) {
		if (RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
			battery(80, 0);
		}
		final Service service = Robolectric.buildService(Service.class, intent).create().startCommand(0, 1).get();
		idle(service);
		return service;
	}

	/** Runs what the main thread and the worker have queued until now. */
	static void idle(Service service) {
		ShadowLooper.idleMainLooper();
		if (service.workerThread.handler != null) {
			shadowOf(service.workerThread.handler.getLooper()).idle();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The bound view of this kind whose first condition names key, or whose handler is named so. */
	static View find(Activity activity, char kind, Object keyOrHandler) {
		return find(activity, kind, keyOrHandler, null);
	}

	/** The same, whose first condition also has this target. */
	static View find(Activity activity, char kind, Object keyOrHandler, Integer target) {
		final View view = find(activity.getWindow().getDecorView(), kind, keyOrHandler, target);
		if (view == null) {
			throw new AssertionError("No view " + kind + " " + keyOrHandler + " " + target);
		}
		return view;
	}

	private static View find(View view, char kind, Object keyOrHandler, Integer target) {
		if (view.getTag() instanceof ViewTag) {
			final ViewTag tag = (ViewTag) view.getTag();
			if (tag.kind == kind && (keyOrHandler instanceof String
					? tag.handler != null && tag.handler.getName().equals(keyOrHandler)
					: tag.conditions.length > 0 && key(tag.conditions[0]) == (Integer) keyOrHandler
						&& (target == null || tag.conditions[0].target == target))) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final View found = find(((ViewGroup) view).getChildAt(i), kind, keyOrHandler, target);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int key(RangeValue value) {
		try {
			final Field field = RangeValue.class.getDeclaredField("keyHash");
			field.setAccessible(true);
			return field.getInt(value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
