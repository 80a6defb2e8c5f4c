package com.bravalia.juicedefender;

import android.net.TrafficStats;

/**
 * The traffic counter: start() takes the device's sent and received byte count as the base,
 * measure() gives the bytes moved since then and keeps them in bytes. Where the device does not
 * count traffic, nothing is seen (0).
 */
final class TrafficCounter {
	long bytes;
	private long base = -1;

	final void start() {
		base = totalBytes();
		bytes = 0;
	}

	final long measure() {
		final long total = totalBytes();
		bytes = base < 0 || total < 0 ? 0 : total - base;
		return bytes;
	}

	private static long totalBytes() {
		final long rx = TrafficStats.getTotalRxBytes();
		final long tx = TrafficStats.getTotalTxBytes();
		return rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED ? -1 : rx + tx;
	}
}
