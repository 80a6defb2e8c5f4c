/*
 * Stand-in for the analytics tracker and its server, which cannot be had. It records what it is
 * given (page views, events, tracked values) in memory and sends nothing anywhere; tags it drops.
 */
package com.bravalia.juicedefender;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {
	/** Everything tracked, in order: "page/...", "event/..." or the tracked parts joined by "/". */
	static final List<String> records = new ArrayList<String>();
	private static boolean sessionOpen;

	private boolean stopped;

	public Analytics(Context context) {
	}

	/** Opens the reporting session; true when it could be opened. */
	static synchronized boolean open() {
		sessionOpen = true;
		return true;
	}

	/** A tag only goes with the session to the server, which is not here. */
	static synchronized void addTag(String tag) {
	}

	static synchronized void close() {
		sessionOpen = false;
	}

	/** Whether a reporting session is open, so tracked values are taken. */
	static synchronized boolean isEnabled() {
		return sessionOpen;
	}

	final void track(String[] parts) {
		final StringBuilder record = new StringBuilder();
		for (String part : parts) {
			record.append(record.length() > 0 ? "/" : "").append(part);
		}
		add(record.toString());
	}

	final void track(boolean condition, String[] parts) {
		if (condition) {
			track(parts);
		}
	}

	/** Tracks only when the boolean preference boolPref is set. */
	final void track(int boolPref, String[] parts) {
		track(JuiceDatabase.getBool(boolPref), parts);
	}

	public final void trackPageView(String page) {
		add("page/" + page);
	}

	public final void trackEvent(String event) {
		add("event/" + event);
	}

	/** Ends this tracker: it takes nothing more. */
	public final void stop() {
		stopped = true;
	}

	private void add(String record) {
		if (!stopped) {
			synchronized (Analytics.class) {
				records.add(record);
			}
		}
	}
}
