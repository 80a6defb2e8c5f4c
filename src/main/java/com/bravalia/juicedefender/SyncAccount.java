package com.bravalia.juicedefender;

import android.accounts.Account;

/**
 * One sync account's schedule, kept by JuiceDatabase. interval is -1 for off, 0 for the system's
 * own auto-sync, or the period in ms; appHashes are the hashes of the package names of the apps
 * that sync it while in front.
 */
final class SyncAccount {
	final int id;
	final String authority;
	final Account account;
	final long interval;
	final int[] appHashes;
	long lastSync;

	SyncAccount(String authority, Account account, long interval, int[] appHashes) {
		this.authority = authority;
		this.account = account;
		this.interval = interval;
		this.appHashes = appHashes;
		// The same key the sync screen builds: authority, type and name with no separator
		id = (authority + account.type + account.name).hashCode();
	}
}
