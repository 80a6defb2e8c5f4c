/*
 * Stand-in for the licence/validation server that DeferredCheck asks, which cannot be had. It
 * keeps no licence records, so it refuses every request; it records each request in memory and
 * sends nothing anywhere.
 */
package com.bravalia.juicedefender;

import java.util.ArrayList;
import java.util.List;

final class LicenceServer {
	/** The result code of a refused check (ModeChangeListener marks the licence as expired on it). */
	static final int REFUSED = 8;

	/** The requests asked so far: {id, token} each. */
	static final List<String[]> requests = new ArrayList<String[]>();

	private LicenceServer() {
	}

	/** Checks the licence of id for the device token; answers the result code (5 would be valid). */
	static synchronized int check(String id, String token) {
		requests.add(new String[] {id, token});
		return REFUSED;
	}
}
