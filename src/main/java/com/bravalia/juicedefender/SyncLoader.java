/*
 * Rebuilds the Sync activity's entries list and accountEntries map from the device's accounts,
 * user-visible sync adapters, authenticator labels and installed launchable packages, merging in
 * stored per-account intervals. Each authority gets one header, kept only if the device has an
 * account of a type its adapters serve; its account rows go into accountEntries, and into entries
 * right after the header only when their frequencies differ. Once done it sets loaded under the
 * activity's lock, then either finishes the activity with RESULT_OK or builds a SyncAdapter and
 * passes the list to the UI thread.
 */
package com.bravalia.juicedefender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class SyncLoader implements Runnable {
	
	private final ProgressDialog dialog;
	final Sync activity;
	
	SyncLoader(Sync activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public final void run() {
		// Both collections are emptied first, so each run rebuilds the list from scratch.
		activity.entries.clear();
		activity.accountEntries.clear();
		List accounts = JuiceDatabase.getSyncAccounts();
		// Stored intervals keyed by id; rows look them up by the hash code of authority, type and
		// name joined, so a stored row matches only if its id is that hash, and a later duplicate
		// id replaces an earlier one.
		Map accountMap = new HashMap();
		SyncAccount account;
		for (Iterator i = accounts.iterator(); i.hasNext(); accountMap.put(account.id, account)) {
			account = (SyncAccount)i.next();
		}

		PackageManager packageManager = activity.getPackageManager();
		AccountManager accountManager = AccountManager.get(activity);
		// Account type to a sorted set of account names; duplicate names collapse to one.
		Map typeMap = new HashMap();
		Account[] accounts1 = accountManager.getAccounts();
		Account account1;
		for (int i = 0; i < accounts1.length; i++) {
			account1 = accounts1[i];
			Set set;
			// Get-or-create: the body runs at most once, when the type is new.
			for (set = (Set)typeMap.get(account1.type); set == null; set = (Set)typeMap.get(account1.type)) {
				set = new TreeSet();
				typeMap.put(account1.type, set);
			}
			
			set.add(account1.name);
		}
		
		// Authority to the account types its visible adapters serve; authorities,
		// authorityPackages and this map end up with the same keys.
		Map accountTypes = new HashMap();
		Set authorities = new TreeSet();
		Map authorityPackages = new HashMap();
		SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
		SyncAdapterType adapter;
		for (int i = 0; i < adapters.length; i++) {
			adapter = adapters[i];
			// Hidden adapters are skipped, so their authorities never get a header.
			if (adapter.isUserVisible()) {
				authorities.add(adapter.authority);
				// Every visible authority gets a package set and an account-type set here. That
				// keeps the later lookups non-null.
				authorityPackages.put(adapter.authority, new TreeSet());
				JuiceDatabase.logVerbose("JuiceDefender.Sync", "Sync adapter: " + adapter.authority + "/" + adapter.accountType);
				Set accountTypeSet;
				for (accountTypeSet = (Set)accountTypes.get(adapter.authority); accountTypeSet == null; accountTypeSet = (Set)accountTypes.get(adapter.authority)) {
					accountTypeSet = new TreeSet();
					accountTypes.put(adapter.authority, accountTypeSet);
				}
				
				accountTypeSet.add(adapter.accountType);
			}
		}
		
		// Display label and icon per account type, used for account rows.
		Map accountTypeTitles = new HashMap();
		Map accountTypeIcons = new HashMap();
		AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
		AuthenticatorDescription authenticator;
		for (int i = 0; i < authenticators.length; i++) {
			authenticator = authenticators[i];
			// Authenticators without both a label and an icon are skipped; their rows fall back to
			// the type string and a transparent icon.
			if (authenticator.labelId != 0 && authenticator.iconId != 0) {
				try {
					Resources accountTypeResources = packageManager.getResourcesForApplication(authenticator.packageName);
					String accountTypeTitle = accountTypeResources.getString(authenticator.labelId);
					accountTypeTitles.put(authenticator.type, accountTypeTitle);
					Drawable accountTypeIcon = accountTypeResources.getDrawable(authenticator.iconId);
					accountTypeIcons.put(authenticator.type, accountTypeIcon);
				} catch (Exception e) {
					// A failure for one authenticator is logged and the rest still load.
					App.logException(e);
				}
			}
		}
		
		// writePermissions maps a provider's write permission to its authority; authorityMap maps
		// a package with an unguarded provider straight to its authority.
		Map writePermissions = new HashMap();
		Map authorityMap = new HashMap();
		java.util.List packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
		Map providerTitles = new HashMap();
		Map providerIcons = new HashMap();
		Iterator packageIter = packages.iterator();
		do {
			if (!packageIter.hasNext())
				break;
			PackageInfo appPackage = (PackageInfo)packageIter.next();
			if (appPackage.providers != null) {
				ProviderInfo[] providers = appPackage.providers;
				for (int i = 0; i < providers.length; i++) {
					ProviderInfo provider = providers[i];
					if (provider.authority != null) {
						// One provider may declare several authorities separated by ';', each
						// checked alone.
						String authorityParts[] = provider.authority.split(";");
						int arr = authorityParts.length;
						for (int j = 0; j < arr; j++) {
							String providerAuthority = authorityParts[j];
							if (authorities.contains(providerAuthority)) {
								// These three permissions count as none, so the provider's own
								// package is linked directly instead of every app granted them.
								String writePermission = provider.writePermission;
								if ("android.permission.GLOBAL_SEARCH".equals(writePermission) || "android.permission.WRITE_CALENDAR".equals(writePermission) || "android.permission.WRITE_CONTACTS".equals(writePermission))
									writePermission = null;
								if (writePermission == null) {
									authorityMap.put(provider.packageName, providerAuthority);
									authorityMap.put(provider.authority, provider.authority);
								} else {
									// If several providers share a permission, the last one seen
									// wins.
									writePermissions.put(provider.writePermission, providerAuthority);
								}
								// Title and icon per authority; a later provider of the same
								// authority overwrites them.
								providerTitles.put(providerAuthority, provider.loadLabel(packageManager).toString());
								providerIcons.put(providerAuthority, provider.loadIcon(packageManager));
							}
						}
					}
				}
			}
		} while (true);

		Map packageTitles = new HashMap();
		java.util.List applications = packageManager.getInstalledApplications(0);
		// Launcher activities, used to keep only packages a user can open.
		java.util.List intents = packageManager.queryIntentActivities((new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER"), 0);
		Iterator appIter = applications.iterator();
		do {
			if (!appIter.hasNext()) {
				break;
			}
			ApplicationInfo appInfo = (ApplicationInfo)appIter.next();
			try {
				// getPackageInfo can throw NameNotFoundException; the catch below prints it and
				// moves on to the next package.
				PackageInfo appPackageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
				String thisPackage = appPackageInfo.packageName;
				if (appPackageInfo.activities != null) {
					boolean launchable = false;
					Iterator intentIter = intents.iterator();
					while (intentIter.hasNext()) {
						ResolveInfo intent = (ResolveInfo)intentIter.next();
						// Launchable when any enabled launcher activity belongs to this package.
						if (intent.activityInfo.enabled && intent.activityInfo.packageName.equals(thisPackage))
							launchable = true;
					}
					
					if (launchable) {
						boolean providerFound = false;
						String authority = (String)authorityMap.get(thisPackage);
						// The direct provider link wins; only packages without one are matched
						// through permissions, where one package can join several authorities. The
						// set fetched is never null because every mapped authority got one at the
						// adapter stage.
						if (authority != null) {
							((Set)authorityPackages.get(authority)).add(thisPackage);
							providerFound = true;
						} else {
							if (appPackageInfo.requestedPermissions != null) {
								String permissions[] = appPackageInfo.requestedPermissions;
								int length = permissions.length;
								for (int i1 = 0; i1 < length; i1++) {
									String permission = permissions[i1];
									authority = (String)writePermissions.get(permission);
									// A permission counts only if it guards a sync provider and
									// the system has granted it to this package.
									if (authority != null && packageManager.checkPermission(permission, thisPackage) == PackageManager.PERMISSION_GRANTED) {
										((Set)authorityPackages.get(authority)).add(thisPackage);
										providerFound = true;
									}
								}
							}
						}
						if (providerFound) {
							String thisTitle;
							ApplicationInfo info = appPackageInfo.applicationInfo;
							// Falls back to the package name when no ApplicationInfo is present.
							if (info != null) {
								thisTitle = info.loadLabel(packageManager).toString();
							} else {
								thisTitle = (thisPackage);
							}
							packageTitles.put(appPackageInfo.packageName, thisTitle);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (true);
		
		// One pass per visible authority; keys come from a HashMap, so header order is not fixed.
		Iterator authIter = authorityPackages.keySet().iterator();
		do {
			if (!authIter.hasNext()) {
				break;
			}
			String authority = (String)authIter.next();
			SyncEntry header = new SyncEntry();
			header.isHeader = true;
			header.expanded = false;
			header.authority = authority;		
			header.title = (String)providerTitles.get(authority);
			header.icon = (Drawable)providerIcons.get(authority);
			boolean isVisible = false;
			// -3 means no account seen yet, -2 that accounts differ; otherwise it is the value all
			// accounts share.
			long allSame = -3L;
			// Built only for the log line below.
			String packageList = "";
			Set packageSet = (Set)authorityPackages.get(authority);
			for (Iterator pkgIter = packageSet.iterator(); pkgIter.hasNext(); ) {
				String packageName = (String)pkgIter.next();
				packageList = String.valueOf(packageList) + packageName + ", ";
			}
			
			JuiceDatabase.logVerbose("JuiceDefender.Sync", "Sync authority: " + authority + " (packages: " + packageList + ")");
			// Never null: this map got a set for every key of authorityPackages.
			Set accountTypeSet = (Set)accountTypes.get(authority);		
			String accountType;
			for (Iterator typeIter = accountTypeSet.iterator(); typeIter.hasNext(); ) {
				accountType = (String)typeIter.next();
				// Types with no account on the device add no rows.
				Set accountNameSet = (Set)typeMap.get(accountType);
				if (accountNameSet != null) {
					Iterator nameIter = accountNameSet.iterator();
					do {
						if (!nameIter.hasNext())
							break;
						String accountName = (String)nameIter.next();
						// Created on the first row, so an authority without rows has no list;
						// onClick in the adapter checks for that.
						java.util.List accountTitleList = (java.util.List)activity.accountEntries.get(authority);
						if (accountTitleList == null) {
							accountTitleList = new ArrayList();
							activity.accountEntries.put(authority, accountTitleList);
						}
						Sync sync = activity;
						SyncEntry accountRow = new SyncEntry();
						accountRow.isHeader = false;
						accountRow.expanded = false;
						accountRow.authority = authority;			
						accountRow.accountName = accountName;
						accountRow.accountType = accountType;		
						// Label falls back to the raw type when the authenticator gave none.
						accountRow.label = (String)accountTypeTitles.get(accountType);
						if (accountRow.label == null)
							accountRow.label = accountRow.accountType;
						accountRow.accountIcon = (Drawable)accountTypeIcons.get(accountType);
						if (accountRow.accountIcon == null)
							accountRow.accountIcon = sync.getResources().getDrawable(R.drawable.transparent);
						// Every row of an authority carries the same package names.
						accountRow.packages = (String[]) packageSet.toArray(new String[0]);
						java.util.List packageTitleList = new ArrayList();
						String packageName2;
						for (Iterator titleIter = packageSet.iterator(); titleIter.hasNext();){
							packageName2 = (String)titleIter.next();
							packageTitleList.add((String)packageTitles.get(packageName2));
						}
						packageTitleList.toArray(new String[0]);
						StringBuilder b = new StringBuilder(authority);
						// Key is authority, type and name run together with no separator, then
						// hashed to match SyncAccount ids.
						b.append(accountType).append(accountName);
						
						SyncAccount existingAccount = (SyncAccount)accountMap.get(b.toString().hashCode());
						// Precedence: a stored interval, else 0 when the system auto-syncs this
						// account and authority, else -1.
						if (existingAccount != null)
							accountRow.frequency = existingAccount.interval;
						else
						if (ContentResolver.getSyncAutomatically(new Account(accountName, accountType), authority))
							accountRow.frequency = 0L;
						else
							accountRow.frequency = -1L;
							
						// Example: rows 0, 0, -1 move allSame through 0, 0, -2.
						if (allSame == -3L)
							allSame = accountRow.frequency;
						else
						if (accountRow.frequency != allSame)
							allSame = -2L;
						accountTitleList.add(accountRow);
						isVisible = true;
					} while (true);
				}
				
			}
			header.frequency = allSame;
			// Authorities with no matching account are left out, so a -3 header never reaches the
			// list.
			if (isVisible) {
				activity.entries.add(header);
				// Groups whose accounts have different frequencies start expanded
				if (allSame == -2L) {
					header.expanded = true;
					final java.util.List observableTitleList = (java.util.List)activity.accountEntries.get(authority);
					// Rows follow their header in accountEntries order; other headers start
					// collapsed, with their rows only in accountEntries.
					Iterator entryIter = observableTitleList.iterator();
					do {
						if (!entryIter.hasNext())
							break;
						SyncEntry entry2 = (SyncEntry)entryIter.next();
						activity.entries.add(entry2);
					} while (true);	
				}
			}
		} while (true);
		// The flag is set once every entry is built and before the list is handed to the UI thread,
		// so the adapter reports loading until then and never after.
		synchronized (activity) {
			activity.loaded = true;
		}
		// With finish=true in the intent the activity closes as soon as loading ends, with no list
		// shown.
		boolean finish = activity.getIntent().getBooleanExtra("finish", false);	
		if (finish) {
			activity.setResult(Activity.RESULT_OK);
			dialog.dismiss();
			activity.finish();
		} else {
			// The adapter wraps activity.entries, the same list it reads through sync.entries.
			activity.adapter = new SyncAdapter(activity, activity, activity.entries);
			final ProgressDialog dialog = this.dialog;
			// The list is handed over on the UI thread together with this loader and the dialog.
			activity.runOnUiThread(new SyncListUpdater(this, dialog));
		}
	}

}
