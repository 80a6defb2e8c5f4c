/*
 * Runs the app's main settings screen: it shows either an intro screen to accept, an uninstall
 * screen, or a tabbed layout, and it keeps its settings in Prefs under fixed integer keys. The
 * lifecycle does the coordination: onCreate picks the layout, onStart cancels any pending service
 * restart and probes the device, onResume rebuilds the app summary and calls refreshState, and
 * onStop schedules a restart alarm when restartService is set. Click handlers change Prefs and
 * then call refreshState, which re-renders the bound views through ViewBinder. The format*
 * callbacks build summary strings in two shared StringBuilders. Upgrade, rating, location,
 * password and setup dialogs all work on the same activity fields.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalia.juicedefender.beta.R;
import com.bravalia.widgets.OnRangeChangeListener;
import com.bravalia.widgets.RangeBar;
import com.bravalia.widgets.TabHost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * App.enabled chooses between the working UI and the uninstall screen. The agreed flag, set by
 * accepting the intro or by an earlier acceptance, decides whether onResume, onStop and back-key
 * handling do their work.
 */
public class Main extends Activity {

	// screen timeout choices, in seconds
	protected static final int[] timeoutOptions = {15, 30, 60, 120, 300, 600, 900, 3600, 999999};

	/**
	 * Twenty values read by formatBrightness through three stored indexes; the negative entries
	 * sit at indexes 0..3.
	 */
	protected static final int[] brightnessSteps = {-80, -60, -40, -20, 0,
		10, 20, 25, 30, 40, 45, 50, 55, 60, 70, 80, 90, 100, 125, 150};

	/**
	 * Indexed by the first Condition passed to formatTemperature, so that value must stay within
	 * 0..5.
	 */
	protected static final int[] temperatureLevels = {0, 25, 50, 70, 85, 100};

	/**
	 * Millisecond durations, indexed by formatAdaptiveStartEnd. The start index is capped at 4 (0
	 * up to 3 h) and the end index is floored at 7 (2 h down to 0 at index 10). Entries 5 and 6
	 * are zero. The largest value, 10,800,000, fits easily in an int.
	 */
	protected static final int[] adaptiveDurations = {0, 1000 * 60 * 30,
		1000 * 60 * 60, 1000 * 60 * 60 * 2, 1000 * 60 * 60 * 3,
		0, 0, 1000 * 60 * 60 * 2,
		1000 * 60 * 60, 1000 * 60 * 30, 0};

	/**
	 * Built in setupLayout over tabHost; refreshState calls its refresh, so it must exist before
	 * the first refreshState call.
	 */
	ViewBinder viewUpdater;

	/**
	 * Stays false while the intro screen is up; onStart, onResume, onStop and onKeyUp test it
	 * before tracking, backing up or switching tabs.
	 */
	boolean agreed = false;

	/**
	 * Filled by updateCpuBars from key 508035155. formatCPUFreqs indexes it with the three
	 * range-bar positions, so those positions must stay below its length.
	 */
	private int[] cpuFrequencies;

	/**
	 * When true at onStop, a service restart alarm is set. refreshState can also raise it when the
	 * service should run but is found stopped.
	 */
	boolean restartService = false;
	/**
	 * Holds restartService while a child activity is open. Starting the child clears
	 * restartService, so the onStop the child causes schedules nothing; onActivityResult copies
	 * the value back.
	 */
	private boolean savedRestartFlag = false;

	/**
	 * Set by agree, so the first onStop after acceptance writes a settings backup even when no
	 * restart is pending.
	 */
	boolean backupOnExit = false;

	/**
	 * Probed in onStart; finding any of these packages installed sets flag 342802538.
	 */
	private final String[] taskKillerPackages = new String[] {"com.rechild.advancedtaskkiller",
		"com.rechild.advancedtaskkillerpro", "com.rechild.cleaner",
		"biz.stachibana.TaskKiller", "com.bg.whitekiller", "com.petersun.bigkiller",
		"com.rhythm.hexise.task", "com.adao.android.atm", "com.advancekiller.pro",
		"com.bright.taskcleaner", "com.bright.taskcleaner.activity",
		"com.futonredemption.taskmanager", "com.futonredemption.taskmanager.donate",
		"com.memtaskcleaner.android", "com.curvefish.apps.processmanager.free"};

	/**
	 * Copy of the app summary built in onResume, returned by formatStatusApps and
	 * formatExtremeApps. A String copy is kept because statusBuilder is reused by the other
	 * formatters.
	 */
	private String statusText;

	/**
	 * Created by setupLayout from R.id.root; its postDelayed queue also carries the anchor and
	 * restart runnables.
	 */
	TabHost tabHost;

	/**
	 * upgradeDialog is the automatic offer opened by onStart, and compareDialog is the feature
	 * comparison. autoPrompt and compareRequested only shape the referrer and the tracking labels
	 * in getPlus and getUltimate.
	 */
	private AlertDialog upgradeDialog = null;
	AlertDialog compareDialog = null;
	private boolean autoPrompt = false;
	boolean compareRequested = false;

	/**
	 * Created in onCreate, and only when App.enabled is true.
	 */
	Analytics tracker;

	/**
	 * A single shared instance, so removeCallbacks in showAnchor can cancel a post that has not
	 * yet run before a new one is queued.
	 */
	private Runnable showAnchorRunnable = new ShowAnchorTask(this);

	/**
	 * Target view and tab for showAnchorRunnable, which is built with this activity. showAnchor
	 * and showAnchorAt set both just before posting.
	 */
	View pendingView;
	int pendingTab;
	

	public final OnRangeChangeListener rangeListener = new RangeBarListener(this);

	public final View.OnClickListener checkListener = new CheckBoxClickListener(this);

	public final View.OnClickListener helpListener = new ExpandClickListener(this);

	public final View.OnClickListener selfHelpListener = new ToggleVisibilityListener(this);


	public final View.OnClickListener radioListener = new TagActionClickListener(this);


	/**
	 * Starts at 1, then refreshState replaces it with key -1088953476, which setupLayout resets to
	 * 1; onResume passes it to tabHost.selectTab.
	 */
	private int currentTab = 1;

	/**
	 * Copied from flag -338238530 by refreshState; restartServiceWithProgress raises that flag for
	 * modes below 4.
	 */
	boolean reloadPending;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// When App.enabled is false the uninstall screen replaces the working UI, and onPause then
		// kills the process.
		if (App.enabled) {

			tracker = new Analytics(this);

			final long now = System.currentTimeMillis();

			// Rewritten at each creation: now % 3 gives 0..2 and now % 7 gives 0..6. For example,
			// now = 1000 gives 1 and 6. The second value picks one of the seven share messages in
			// spreadTheWord.
			Prefs.set(977908688, (int) (now % 3));
			Prefs.set(977908692, (int) (now % 7));

				
			// Stays empty when the fixed package name below is not installed, and the comparison
			// then treats "" as the current version.
			String versionInfo = ""; 
			try {
				final PackageManager packageManager = this.getPackageManager();
				// Looks up a fixed package name rather than getPackageName().
				final PackageInfo packageInfo = packageManager.getPackageInfo("com.bravalia.juicedefender.beta", 0);
				versionInfo = packageInfo.versionName;
			} catch (final NameNotFoundException e) { /* do nothing */ }

			final String lastKnownVersion = Prefs.getString(-180540521);
			// On a version change, the previous string moves to key 564233425 (shown by
			// formatUpdated), the new one goes to -180540521 (shown by formatVersionString), and
			// the change time goes to -454733985.
			if (!versionInfo.equals(lastKnownVersion)) {
				Prefs.set(564233425, lastKnownVersion);
				Prefs.set(-180540521, versionInfo);
				Prefs.set(-454733985, now);
			}

			// True only when a previous version is recorded and the change is under 86,400,000 ms
			// (24 h) old. For example, an update 3 h ago sets the flag, and the same update 25 h
			// later clears it.
			Prefs.setFlag(1816105041, Prefs.getString(564233425).length() > 0 &&
					(now - Prefs.getLong(-454733985)) < 1000 * 60 * 60 * 24);

			// The flag keyed by the hash of "nyepromo" is true only before the fixed
			// epoch-millisecond cutoff; setupLayout wires the matching text view.
			Prefs.setFlag("nyepromo".hashCode(), now < 1325397600000l);

			// The intro appears only while no acceptance time is stored under -141472613 and flag
			// 366921892 is unset. agree sets both, so the intro keeps returning until it is
			// accepted.
			if (Prefs.getLong(-141472613) == 0
					&& !Prefs.getBoolean(366921892)) {
				tracker.trackPageView("install/" + App.getTrackingLabel());

				setContentView(R.layout.intro);
				findViewById(R.id.intronext).setOnClickListener(new IntroNextListener(this));


				findViewById(R.id.introquit).setOnClickListener(new FinishClickListener(this));

			} else {
				// An earlier acceptance skips the intro: the flag is set again and the tabbed
				// layout is built directly.
				agreed = true;
				Prefs.setFlag(366921892, true);
				setupLayout();
			}
		} else {
			getWindow().setBackgroundDrawable(null);

			setContentView(R.layout.uninstall);
			// The beta build offers to remove the other package, com.bravalia.juicedefender;
			// other builds offer their own removal.
			if (App.beta) {
				((TextView) findViewById(R.id.uninstalltext)).setText(R.string.uninstallstable);
				((TextView) findViewById(R.id.uninstallfollow)).setText("");
				((Button) findViewById(R.id.uninstallbutton)).setText(R.string.uninstallstablebutton);
				findViewById(R.id.uninstallbutton).setOnClickListener(new UninstallClickListener(this, "com.bravalia.juicedefender"));
			} else {
				findViewById(R.id.uninstallbutton).setOnClickListener(new UninstallSelfListener(this));
			}
		}
	}

	// called once the user accepted the intro screen
	static void agree(final Main main) {
		main.agreed = true;
		final long now = System.currentTimeMillis();
		Prefs.setFlag(366921892, true);
		Prefs.set(-141472613, now);
		// Two deadlines counted from acceptance: 345,600,000 ms (4 days) before onStart may ask
		// for a rating (key 2091722256), and 604,800,000 ms (7 days) before the automatic upgrade
		// offer (key 1173892944).
		Prefs.set(2091722256, 345600000L + now);
		Prefs.set(1173892944, 604800000L + now);
		Prefs.set(1236551224, now);
		main.tracker.trackPageView("agree/" + App.getTrackingLabel());
		Prefs.set(2032634997, now);
		main.backupOnExit = true;
		// setupLayout must come first, because onResume uses tabHost and viewUpdater, which exist
		// only once the layout is built.
		main.setupLayout();
		// Called by hand because the real onResume already ran while agreed was false and did
		// nothing.
		main.onResume();
	}

	final void setupLayout() {
		getWindow().setBackgroundDrawable(null);

		App.applyLanguage(getApplicationContext(), false);

		final int mode = Prefs.getInt(-309425751);
		// Mode key -309425751 picks the layout: 5 gives advanced, 4 gives customize, and any other
		// value gives main. The same key also gates locations (4 and up), the app summary (3 and
		// up) and the CPU bars (5).
		setContentView(mode == 5 ? R.layout.advanced : mode == 4 ? R.layout.customize : R.layout.main);
		tabHost = (TabHost) findViewById(R.id.root);
		tabHost.setOnTabChangeListener(new TabChangeListener(this));

		// Stats are recomputed before formatStats reads key 109757599 for the stats bar caption.
		Prefs.calculateStats();

		((RangeBar) findViewById(R.id.rangestats)).setCaptions("::" + formatStats());

		// Resets the stored tab to 1; refreshState loads it into currentTab, so each layout build
		// opens on tab 1.
		Prefs.set(-1088953476, 1);
		
		viewUpdater = new ViewBinder(this, tabHost);
		refreshLog();
		updateCpuBars();
		
		
		findViewById(R.id.textnyepromo).setOnClickListener(new NyePromoListener(this));
	}

	/**
	 * Clears several flags and reseeds the keys hashed from "zero" and "hundred" with 0 and 100.
	 * It also moves key 1692092679 into -1202871817 and zeroes the source, so a value placed there
	 * is handed on once; doChooseProfile later copies -1202871817 into the mode key.
	 */
	static void resetCounters() {
		Prefs.setFlag(941860740, false);
		Prefs.set("zero".hashCode(), 0);
		Prefs.set("hundred".hashCode(), 100);
		Prefs.set(-1202871817, Prefs.getInt(1692092679));
		Prefs.set(1692092679, 0);
		Prefs.set(814329357, 0);
		Prefs.setFlag(321617016, false);
		Prefs.setFlag(-1451848770, false);
		Prefs.setFlag(-770770854, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (App.enabled) {
			final long now = System.currentTimeMillis();
			
			if (agreed) {
				tracker.trackPageView("open/" + App.getTrackingLabel());
			}


			// Cancels the alarm set by an earlier onStop. The same component, action and request
			// code 0 produce an equal PendingIntent, so reopening the screen before the alarm
			// fires stops that pending restart.
			final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			final Intent userIntent = new Intent(this, Service.class)
			.setAction("com.bravalia.juicedefender.action.SERVICE_USER");
			final PendingIntent alarmIntent = PendingIntent.getService(this,
					0, userIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmMgr.cancel(alarmIntent);

			// With the "check" extra the licence is checked again, and a changed App.level marks
			// the service for restart.
			if (getIntent().getBooleanExtra("check", false)) {
				final int oldLevel = App.level;
				App.checkLicense(this, now);
				
				if (App.level != oldLevel) {
					restartService = true;
				}
			}

			final PackageManager pm = getPackageManager();
			Prefs.setFlag(-634314815, false);
			Prefs.setFlag(-1009901292, false);
			Prefs.setFlag(342802538, false);

			// The flags are cleared first, so they reflect only the packages installed now.
			for (final String overclocker : new String[] {"com.mhuang.overclocking",
					"org.freecoder.widgets.overclock", "com.open.overclocker",
					"pt.com.darksun.milestoneoverclock"}) {
				try {
					// getPackageInfo throws NameNotFoundException for a missing package, so
					// reaching the next line means the package is installed; one hit is enough to
					// set the flag.
					pm.getPackageInfo(overclocker, 0);
					Prefs.setFlag(-634314815, true);
				} catch (final NameNotFoundException e) { /* do nothing */ }
			}
			
			// checkSignatures returns 0 or more when the signatures match or neither package is
			// signed. It returns a negative value for a mismatch or an unknown package. So each
			// flag means the named companion package is present with compatible signing.
			Prefs.setFlag(-113039418,
					pm.checkSignatures(getPackageName(), "com.bravalia.juiceplotter") >= 0);
			Prefs.setFlag(158859070,
					pm.checkSignatures(getPackageName(), "com.bravalia.seepu") >= 0);

			for (final String autokiller : new String[] {"com.rs.autokiller",
					"com.rs.autorun",}) {
				try {
					pm.getPackageInfo(autokiller, 0);
					Prefs.setFlag(-1009901292, true);
				} catch (final NameNotFoundException e) { /* do nothing */ }
			}

			for (final String taskkiller : taskKillerPackages) {
				try {
					pm.getPackageInfo(taskkiller, 0);
					Prefs.setFlag(342802538, true);
				} catch (final NameNotFoundException e) { /* do nothing */ }
			}

			Service.refreshSettings();
			final int mode = Prefs.getInt(-309425751);
			boolean needDelay = false;
			// A level-1 install in mode 2 is moved to mode 3. needDelay then shows the progress
			// dialog while the service restarts, and it also holds back the rating and upgrade
			// prompts for this start.
			if (App.level == 1 && mode == 2) {
				Prefs.set(-309425751, 3);
				needDelay = true;
			}

			
			// Without needDelay, only the profile is applied and the service is not started here.
			restartServiceWithProgress(needDelay);

			// Prompts need acceptance, stats key 109757599 above 160 (formatStats would show x1.60
			// or more), and flag 1836207775 set.
			if (!needDelay && agreed && Prefs.getInt(109757599) > 160
					&& Prefs.getBoolean(1836207775)) {
				
				// A rating is asked for when the last open was over 24 h ago, the rating deadline
				// from agree has passed, and flag -938102371 is unset. Otherwise level-1 users get
				// the upgrade offer once 5 minutes have passed since the last open and the upgrade
				// deadline is past.
				if (Prefs.getLong(1698226268) + 1000 * 60 * 60 * 24 < now
						&& Prefs.getLong(2091722256) < now && !Prefs.getBoolean(-938102371)) {
					pleaseRate(true);
				} else if (App.level == 1 && Prefs.getLong(1698226268) + 1000 * 60 * 5 < now
						&& Prefs.getLong(1173892944) < now) {

					autoPrompt = true;

					// Built only while upgradeDialog is null; the ViewBinder refresh fills the
					// inflated view before the dialog is shown.
					if (upgradeDialog == null) {
						final View upgradeView = getLayoutInflater().inflate(R.layout.upgrade, null);
						new ViewBinder(this, upgradeView).refresh();
						
						upgradeDialog = new AlertDialog.Builder(this)
							.setView(upgradeView)
							.setCancelable(true)
	                        .setOnCancelListener(new UpgradeCancelListener(this))
	    					.show();
					
						// The counter rises by one at each automatic dialog (negative counters are
						// lifted to 0 first), because extendUpgradeDeadline multiplies by it.
						Prefs.set(-1335090116, Math.max(0, Prefs.getInt(-1335090116)) + 1);
						tracker.trackPageView("upgrade/auto");
					}
				}
			}
			// Written after the checks, so they compare against the previous open rather than this
			// one.
			Prefs.set(1698226268, now);

			// Stores whether the INSTALL_NON_MARKET_APPS secure setting equals 1, reading 0 when
			// it is absent.
			Prefs.setFlag(764361465,
					Settings.Secure.getInt(getContentResolver(),
                            Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (App.enabled && agreed) {
			tracker.trackPageView("exit/" + App.getTrackingLabel());

			// A backup is written when either flag is set; a restart alone also triggers one.
			if (backupOnExit || restartService) {
				SettingsBackup.backup(getApplicationContext(), backupOnExit, true);
			}

			if (restartService) {
				// Honeycomb and later get an immediate alarm, while older versions wait 6,000 ms.
				// The same start time travels in the "time" extra.
				final long delay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 0 : 6000;
				final long startTime = System.currentTimeMillis() + delay; 

				final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				final Intent userIntent = new Intent(this, Service.class)
				.setAction("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time", startTime);
				final PendingIntent alarmIntent = PendingIntent.getService(this,
						0, userIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				Prefs.logDebug("JuiceDefender.Main", "Registering service (re)start");
				// RTC measures wall-clock time, which matches startTime built from
				// currentTimeMillis, and it does not wake a sleeping device.
				alarmMgr.set(AlarmManager.RTC, startTime, alarmIntent);
			}

			// Cleared so a later stop schedules nothing unless something raises the flag again.
			restartService = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (App.enabled && agreed) {
			// Besides the counters, the three location index keys are zeroed, so indexes left over
			// from earlier clicks are dropped.
			resetCounters();

			Prefs.set(1098168578, 0);
			Prefs.set(1140394429, 0);
			Prefs.set(1280752795, 0);

			// Locations are rebuilt only in mode 4 and up.
			if (Prefs.getInt(-309425751) >= 4) {
				refreshLocations();
			}

			if (Prefs.getInt(-309425751) >= 3) {
				// statusBuilder is shared with the format* methods, so the text is copied into
				// statusText at the end of this block.
				statusBuilder.setLength(0);

				if (Prefs.getBoolean(1928363151)) {
					final int[] enableApps = Prefs.getInts(-751669027);
					if (enableApps.length > 0) {
						statusBuilder.append(getString(R.string.enable)).append(": ");
						// At most four names are listed, and the trailing ", " is then cut. "... "
						// follows when there are more, otherwise " - " separates the next part.
						// For example, six apps show the first four names followed by "... ".
						for (int index = 0; index < Math.min(enableApps.length, 4); index++) {
							statusBuilder.append(Prefs.getString(enableApps[index])).append(", ");
						}
						statusBuilder.setLength(statusBuilder.length() - 2);
						if (enableApps.length > 4) {
							statusBuilder.append("... ");
						} else {
							statusBuilder.append(" - ");
						}
					}


					final int[] enableScreen = Prefs.getInts(-1318634170);
					if (enableScreen.length > 0) {
						statusBuilder.append(getString(R.string.enablewhenscreenoff)).append(": ");
						for (int index = 0; index < Math.min(enableScreen.length, 4); index++) {
							statusBuilder.append(Prefs.getString(enableScreen[index])).append(", ");
						}
						statusBuilder.setLength(statusBuilder.length() - 2);
						if (enableScreen.length > 4) {
							statusBuilder.append("... ");
						} else {
							statusBuilder.append(" - ");
						}
					}

					if (Prefs.getInt(-309425751) != 2) {
						final int[] disableApps = Prefs.getInts(1453998798);
						if (disableApps.length > 0) {
							statusBuilder.append(getString(R.string.disable)).append(": ");
							for (int index = 0; index < Math.min(disableApps.length, 4); index++) {
								statusBuilder.append(Prefs.getString(disableApps[index])).append(", ");
							}
							statusBuilder.setLength(statusBuilder.length() - 2);
							if (disableApps.length > 4) {
								statusBuilder.append("... ");
							}
						}
					}
				}
				statusText = statusBuilder.toString();
			}

			// Runs after statusText is set, so the views it re-renders get the new summary.
			refreshState();
	
			// currentTab was just reloaded from Prefs by refreshState.
			tabHost.selectTab(currentTab, true, true);
		}
	}

	/**
	 * Manual variant; onStart calls pleaseRate(true) for the automatic prompt.
	 */
	public final void rateOnMarket() {
		pleaseRate(false);
	}

	public final void pleaseRate(final boolean forced) {

		// Each button gets its own listener built with this activity, and the message differs
		// between automatic and manual prompts.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.promptshare2))
		.setMessage(getString(forced ? R.string.pleaseratepromptauto : R.string.pleaserateprompt))
		.setPositiveButton(getString(R.string.sure), new RateSureListener(this))
		.setNegativeButton(getString(R.string.nah), new RateNahListener(this))
		.setNeutralButton(getString(R.string.asklater), new RateLaterClickListener(this))
		.show();

		tracker.trackPageView(forced ? "rate/auto" : "rate/manual");
	}

	static void clearCompareDialog(final Main main) {
		main.compareDialog = null;
	}

	final void onCompareClosed() {
		clearCompareDialog(this);
	}

	/**
	 * The new deadline is now plus howMuch times the count of automatic offers, capped at
	 * 2,592,000,000 ms (30 days), and never earlier than the stored deadline. For example, a count
	 * of 2 with 20 days gives 40 days, capped to 30. A count of 0 stores max(old deadline, now).
	 */
	static void extendUpgradeDeadline(final long howMuch) {
		final int counter = Math.max(0, Prefs.getInt(-1335090116));
		Prefs.set(1173892944,
				Math.max(Prefs.getLong(1173892944), System.currentTimeMillis() + Math.min(2592000000L, howMuch * counter)));
	}

	public void dismissUpgrade() {
		if (upgradeDialog != null) {
			// 1,728,000,000 ms is 20 days for each automatic offer already shown.
			extendUpgradeDeadline(1728000000L);
			upgradeDialog.dismiss();
			tracker.trackPageView("upgrade/no");
		}
	}

	public void compareFeatures() {
		// 259,200,000 ms is 3 days, applied even when the comparison is opened manually.
		extendUpgradeDeadline(259200000L);
		if (upgradeDialog != null) {

			tracker.trackPageView("upgrade/compare");
			tracker.trackPageView("compare/auto");

			// The automatic offer is closed and forgotten, so the comparison replaces it on
			// screen.
			upgradeDialog.dismiss();
			upgradeDialog = null;
		} else {
			tracker.trackPageView("compare/manual");
		}

		final View featuresView = getLayoutInflater().inflate(R.layout.features, null);
		new ViewBinder(this, featuresView).refresh();
		
		compareDialog = new AlertDialog.Builder(this)
		.setView(featuresView)
		.setCancelable(true)
        .setOnCancelListener(new CompareCancelListener(this))
		.show();
	}

	public void getPlus() {
		// 604,800,000 ms is 7 days.
		extendUpgradeDeadline(604800000L);
		// Records that the purchase came from the comparison view. For example, an automatic offer
		// followed by a comparison tracks "getplus/auto/compare".
		if (compareDialog != null) {
			compareRequested = true;
		}
		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse(App.getMarketPrefix()
							+ "com.bravalia.juicedefender.plus"
							+ App.getReferrer(autoPrompt))));
			tracker.trackPageView("getplus" + (autoPrompt ? "/auto" : "/manual")
					+ (compareRequested ? "/compare" : "/direct"));
		} catch (final ActivityNotFoundException e) {
			// Without a store app to handle the URI, the web page for the same package is opened
			// instead.
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://market.android.com/details?id=com.bravalia.juicedefender.plus")));
		}
	}

	public void getUltimate() {
		extendUpgradeDeadline(604800000L);
		if (compareDialog != null) {
			compareRequested = true;
		}

		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse(App.getMarketPrefix()
							+ "com.bravalia.ultimatejuice"
							+ App.getReferrer(autoPrompt))));
			tracker.trackPageView("getultimate" + (autoPrompt ? "/auto" : "/manual")
					+ (compareRequested ? "/compare" : "/direct"));
		} catch (final ActivityNotFoundException e) {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://market.android.com/details?id=com.bravalia.ultimatejuice")));
		}
	}

	public void doSetLanguage() {
		// The language is applied and the whole layout is rebuilt, so the inflated views pick it
		// up.
		App.applyLanguage(getApplicationContext(), true);
		this.setupLayout();
	}

	@Override
	public void onPause() {
		super.onPause();

		// In the uninstall state, the process is killed whenever the screen leaves the foreground.
		if (!App.enabled) {
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Restores the flag saved when the child activity started. Request codes 2 to 6 come from
		// configureApps, configureBTDevices, viewLocation, configureSyncAccounts and
		// setMinBrightness, and a RESULT_OK from any of them forces a restart.
		restartService = savedRestartFlag;

		if ((requestCode == 2 || requestCode == 5 || requestCode == 3 || requestCode == 4 || requestCode == 6)
				&& resultCode == RESULT_OK) {
			restartService = true;
		}

		// A mismatch between flag 1836207775 and App.isServiceRunning also forces a restart.
		if (Prefs.getBoolean(1836207775) != App.isServiceRunning()) {
			restartService = true;
		}
	}

	public void clearApiHooks() {
		// Empties the two stored string arrays and zeroes key 497929868.
		Prefs.set(-1702478442, new String[0]);
		Prefs.set(1543591513, new String[0]);
		Prefs.set(497929868, 0);
	}

	public void backupSettings() {
		SettingsBackup.backup(getApplicationContext(), true, true);
	}

	public void restoreSettings() {
		SettingsBackup.restore(getApplicationContext(), false, false);
		// After the restore, the service is restarted behind the progress dialog.
		restartServiceWithProgress(true);
	}

	public void restoreSettingsAndLocations() {
		SettingsBackup.restore(getApplicationContext(), true, false);
		restartServiceWithProgress(true);
	}

	public String formatLastBackup(final Condition... forConditions) {
		final long lastBackup = SettingsBackup.getLastBackupTime(getApplicationContext());
		// A stored time of 0 is shown as "N/A"; any other time becomes a relative span passed into
		// the format string.
		return lastBackup == 0 ? getString(R.string.formatbackup, "N/A")
				: getString(R.string.formatbackup,
						DateUtils.getRelativeTimeSpanString(lastBackup, System.currentTimeMillis(), 0, 0));
	}

	private void restartServiceWithProgress(final boolean showProgress) {
		final int mode = Prefs.getInt(-309425751);
		// Flag -768815963 is true exactly for modes below 4. Those modes also raise -338238530,
		// which refreshState copies into reloadPending; nothing here clears that flag.
		Prefs.setFlag(-768815963, mode < 4);
		if (mode < 4) Prefs.setFlag(-338238530, true);

		Service.applyProfile();
		
		// With showProgress, a non-cancelable progress dialog is shown, the running flag is
		// cleared, and the service is started directly. RestartRunnable gets the dialog 2000 ms
		// later on the tabHost queue.
		if (showProgress) {
			final ProgressDialog progress = ProgressDialog.show(this,
					getString(R.string.empty), getString(R.string.loadingsettings), true, false);

			Prefs.setFlag(1836207775, false);
			startService(new Intent(this, Service.class)
			.setAction("com.bravalia.juicedefender.action.SERVICE_USER").putExtra("time", System.currentTimeMillis()));
			tabHost.postDelayed(new RestartRunnable(this, progress), 2000L);
		}
	}
	
	public void doChooseProfile() {
		// Applies the profile staged in -1202871817 (moved there from 1692092679 by resetCounters)
		// as the new mode. It then clears the stage and restarts behind the progress dialog.
		Prefs.set(-309425751, Prefs.getInt(-1202871817));
		Prefs.set(-1202871817, 0);
		restartServiceWithProgress(true);
	}

	public void resetScheduleControls() {
		Service.resetScheduleControls();
	}

	public void resetPeakControls() {
		Service.resetPeakControls();
	}

	public void resetScreenControls() {
		Service.resetScreenControls();
	}

	public void resetAppsControls() {
		Service.resetAppsControls();
	}

	/**
	 * Removing before posting collapses quick repeated calls into one run after 100 ms, which uses
	 * the latest tab and view.
	 */
	final void showAnchor(final View view) {
		pendingTab = currentTab;
		pendingView = view;
		tabHost.removeCallbacks(showAnchorRunnable);
		tabHost.postDelayed(showAnchorRunnable, 100L);
	}

	/**
	 * Same as showAnchor, but for a chosen tab index instead of the current one.
	 */
	private void showAnchorAt(final int index, final View view) {
		pendingTab = index;
		pendingView = view;
		tabHost.removeCallbacks(showAnchorRunnable);
		tabHost.postDelayed(showAnchorRunnable, 100L);
	}

	/**
	 * Called when a range bar is let go, after refreshState: as for a click on a tagged checkbox,
	 * the bar is shown and the handler named by its tag runs, and the views follow what it changed.
	 */
	final void applyRange(final RangeBar bar) {
		final ViewTag tag = (ViewTag) bar.getTag();
		showAnchor(bar);
		if (tag.handler != null) {
			try {
				// The handler is invoked on this activity with no arguments. Any exception is only
				// printed, and refreshState still runs.
				tag.handler.invoke(this, (Object[]) null);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			refreshState();
		}
	}

	final void refreshState() {
		reloadPending = Prefs.getBoolean(-338238530);

		Prefs.getBoolean(445344984);

		currentTab = Prefs.getInt(-1088953476);
		
		
		// A restart is queued only when the service should run, no restart is pending or parked
		// for a child activity, and the service is found stopped.
		if (Prefs.getBoolean(1836207775) && !restartService && !savedRestartFlag) {
			restartService |= !App.isServiceRunning();
		}

		tabHost.setCurrentTab(currentTab);
		// Runs last, so formatters such as formatStatusService see the restartService value just
		// computed.
		viewUpdater.refresh();
	}

	public void updateViewsThread() {
		// Lets code running off the UI thread ask for a view refresh; RefreshRunnable runs on the
		// UI thread.
		runOnUiThread(new RefreshRunnable(this));
	}

	public void refreshLog() {
		// Flag -511229355 chooses between the full log (250 entries, second argument true) in one
		// view and a 20-entry log in another.
		if (Prefs.getBoolean(-511229355)) {
			((TextView) findViewById(R.id.fulllog)).setText(Prefs.getLog(250, true));
		} else {
			((TextView) findViewById(R.id.shortlog)).setText(Prefs.getLog(20, false));
		}
	}

	final void onRefreshClicked() {
		refreshLog();
		refreshState();
	}


	public void setScreenSync() {
		// Only while flag -620864442 is set: -416430841 follows its two sources unless -751183070
		// is set, and 1186290701 follows 1817564813 unless 1735556904 is set.
		if (Prefs.getBoolean(-620864442)) {
			if (!Prefs.getBoolean(-751183070)) {
				Prefs.setFlag(-416430841, Prefs.getBoolean(1261407986) || Prefs.getBoolean(1817564813));
			}
			if (!Prefs.getBoolean(1735556904)) {
				Prefs.setFlag(1186290701, Prefs.getBoolean(1817564813));
			}
		}
	}

	public void setMinBrightness() {
		// The restart flag is parked and cleared, so the onStop caused by the child activity
		// schedules nothing; request code 6 returns through onActivityResult.
		savedRestartFlag = restartService;
		restartService = false;
		startActivityForResult(new Intent(this, SetMinBrightness.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 6);
	}

	public void configureApps() {
		// Same parking as setMinBrightness, with request code 2.
		savedRestartFlag = restartService;
		restartService = false;
		startActivityForResult(new Intent(this, Apps.class)
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 2);
	}

	public void configureSyncAccounts() {
		// Same parking, with request code 5.
		savedRestartFlag = restartService;
		restartService = false;
		startActivityForResult(new Intent(this, Sync.class)
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 5);
	}

	public void configureBTDevices() {
		// Same parking, with request code 3.
		savedRestartFlag = restartService;
		restartService = false;
		startActivityForResult(new Intent(this, BluetoothDevices.class)
		.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 3);
	}

	/**
	 * A missing browser is only printed, and the page view is tracked only after a successful
	 * start.
	 */
	public void getChangelog() {
		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://saverapp.example/changelog")));
			tracker.trackPageView("chglog");
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goBravalia() {
		try {
			// Tracking comes before the start here, so the view is counted even when nothing
			// handles the link; the link methods below do the same.
			tracker.trackPageView("ws");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://appmaker.example")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goWeb() {
		try {
			tracker.trackPageView("ws");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://www.saverapp.example")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goTwitter() {
		try {
			tracker.trackPageView("twitter");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://twitter.com/saverapp")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goGooglePlus() {
		try {
			tracker.trackPageView("googleplus");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("https://plus.google.com/100000000000000000000")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goFacebook() {
		try {
			tracker.trackPageView("facebook");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://facebook.com/saverapp")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void goManual() {
		try {
			tracker.trackPageView("guide");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://www.saverapp.example/overview/")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void getSupport() {
		try {
			tracker.trackPageView("support");
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://support.saverapp.example")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void sendLog() {
		// Cancel only dismisses the dialog; OK hands over to SendLogClickListener.
		new AlertDialog.Builder(this).setMessage(getString(R.string.describeissue))
		.setPositiveButton(getString(R.string.ok), new SendLogClickListener(this))
		.setNegativeButton(getString(R.string.cancel), new DismissClickListener() )
		.setCancelable(true).show();
	}

	public void refreshInterface() {
		BluetoothState.update(this);
	}

	public void phoneInfo() {
		// Cleared so leaving for the system radio info screen does not schedule a restart in
		// onStop; a missing screen is ignored.
		restartService = false;

		try {
			startActivity(new Intent(Intent.ACTION_MAIN)
			.setClassName("com.android.settings", "com.android.settings.RadioInfo"));
		} catch (final ActivityNotFoundException e) { /* do nothing */ }
	}

	public void setDebugLog() {
		Prefs.toggleDebugLog();
	}

	
	public void sendReportIGT() {
		// Cleared for the same reason before opening the IGT screen.
		restartService = false;
		startActivity(new Intent(this, IGT.class)
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
	}

	public void sendReportApnMethod() {
		// Each report method passes its own form key string and a list of field indexes to
		// App.sendReport; the keys are used exactly as given.
		App.sendReport(this, "dHFLQlNCdUtCYTliUE81Rmc0WnItMGc6MQ", new int[] { 0, 2, 4, 12, 6, 8 });
	}

	public void sendReportRequireDataDisable() {
		App.sendReport(this, "dFVLdHFGWnNSVk9tZG5vYXdtZUVSbVE6MQ", new int[] { 0, 2, 4, 12, 6, 8 });
	}

	public void sendReportAospWorks() {
		App.sendReport(this, "dEtzNjg2NXJjSUVpNWN2a2xjVDgyWHc6MQ", new int[] { 0, 1, 2, 4, 11, 6 });
	}

	public void sendReportLteCapable() {
		App.sendReport(this, "dEVXT092eG9OZWZDLUlDbDRaaW1rM0E6MQ", new int[] { 0, 1, 2, 4, 6, 8 });
	}

	public void goLteForum() {
		try {
			startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse("http://feedback.appmaker.example/forums/70437-feedback/suggestions/2235451-4g-lte-support-")));
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void sendReportAospFubar() {
		App.sendReport(this, "dGVZUlN1TUxBYmJZZnhDVE1CQXEzTHc6MQ", new int[] { 0, 2, 4, 12, 6, 8 });
	}

	public void spreadTheWord() {
		final Intent intent = new Intent("android.intent.action.SEND");
		intent.setData(Uri.parse("http://saverapp.example"));
		final String[] messages = new String[] {getString(R.string.spreadthewordmessage),
				getString(R.string.spreadthewordmessage1),
				getString(R.string.spreadthewordmessage2),
				getString(R.string.spreadthewordmessage3),
				getString(R.string.spreadthewordmessage4),
				getString(R.string.spreadthewordmessage5),
				getString(R.string.spreadthewordmessage6),
		};
		// The index comes from key 977908692, which onCreate sets to 0..6, matching the seven
		// messages.
		intent.putExtra(Intent.EXTRA_TEXT, messages[Prefs.getInt(977908692)] + " http://saverapp.example");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.spreadthewordtitle));
		intent.setType("text/plain");
		// A null chooser title lets the user pick the sharing app. The toast appears at once, not
		// after sharing.
		startActivity(Intent.createChooser(intent, null));
		Toast.makeText(this, "Thank you!", Toast.LENGTH_LONG).show();

		tracker.trackPageView("share");
	}

	public void brag() {
		final Intent intent = new Intent("android.intent.action.SEND");
		intent.setData(Uri.parse("http://saverapp.example"));
		// The message is chosen by level (3 or more, exactly 2, otherwise), and formatStats fills
		// in the multiplier.
		intent.putExtra(
				Intent.EXTRA_TEXT, getString(App.level >= 3 ? R.string.bragmessageultimate : App.level == 2 ? R.string.bragmessageplus : R.string.bragmessagefree,
						formatStats())
						+ " http://saverapp.example");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.spreadthewordtitle));
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, null));

		Toast.makeText(this, "Whoa!", Toast.LENGTH_LONG).show();

		tracker.trackPageView("brag");
	}

	public void getPlotter() {
		try {
			// Tries the store URI first and falls back to a web page when no activity handles it.
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=com.bravalia.juiceplotter")));
		} catch (final ActivityNotFoundException e) {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://andappstore.com/AndroidApplications/apps/JuicePlotter")));
		}
	}

	public void getSeepu() {
		try {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=com.bravalia.seepu")));
		} catch (final ActivityNotFoundException e) {
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("http://andappstore.com/AndroidApplications/apps/SeePU")));
		}
	}

	public void getAutokiller() {
		try {
			// No fallback here; a missing handler is ignored.
			startActivity(new Intent("android.intent.action.VIEW", Uri
					.parse("market://details?id=com.rs.autokiller")));
		} catch (final ActivityNotFoundException e) { }
	}

	public void refreshLocations() {
		final LinearLayout locationView = (LinearLayout) findViewById(R.id.locations);
		// Layouts without R.id.locations get no list, and nothing else happens.
		if (locationView != null) {
			locationView.removeAllViews();

			// Rows are numbered from 1 in the tags, and handlers such as ignoreLocation subtract 1
			// before calling Prefs.getLocation.
			int index = 1;

			for (final KnownLocation location : (List<KnownLocation>) Prefs.getLocations()) {

				final View inflated = getLayoutInflater().inflate(R.layout.location, null);

				// The title shows the name plus the ignored label, or the training count while the
				// location is untrained.
				final boolean ignored = location.isIgnored();

				final boolean trained = location.isTrained();
				final int trainingCount = location.getTrainingCount();

				((TextView) inflated.findViewById(R.id.locsection)).setText(
						location.getName() + " " +
								(ignored ? getString(R.string.ignoredtitle) : 
									(trained ? "" : getString(R.string.locationtrainingformat, trainingCount)))
						);

				( (TextView) inflated.findViewById(R.id.locdesc) ).setText(
						getString(R.string.locationdescformatnewer, 
								(int) location.getRange(), (int) location.distance, location.getSamples().length
						)
				);

				// Each tag is a string starting with "$" and a letter, followed by comma-separated
				// fields. Some fields end with the name of a method of this class, such as
				// viewLocation. The row index is baked into each tag, so a row acts only on its
				// own location.
				inflated.findViewById(R.id.locdesc).setTag("$w,,,zero=" + (ignored ? "1" : "0"));

				inflated.findViewById(R.id.lochelpconfigure).setTag("$w,,,showhelp=1:configurelocation=" + index);

				inflated.findViewById(R.id.locview).setTag("$r,configurelocation=" + index + ",,,viewLocation");
				inflated.findViewById(R.id.locconfigure).setTag("$c,configurelocation=" + index);
				inflated.findViewById(R.id.locconfiguregroup).setTag("$g,,,configurelocation=" + index +
						"|trainlocation=" + index
				+ "|clearlocation=" + index);
				inflated.findViewById(R.id.locconfiguregroup2).setTag("$g,,,configurelocation=" + index +
						"|trainlocation=" + index
				+ "|clearlocation=" + index);
				// State is baked into the tag as "zero=0" or "zero=1" text. The key hashed from
				// "zero" is set to 0 at the end, just before the binder refresh.
				inflated.findViewById(R.id.loctrain).setTag("$r,zero=" + (trained ? "1" : "0") + ":trainlocation@" + index
						+ ",," + (ignored ? "zero=1" : "") + ",refreshLocations");
				
				inflated.findViewById(R.id.lockeepenabled)
				.setTag("$r,zero=" + (location.keepEnabled ? "0" : "1") + ":configurelocation@" + index +
						",basewifi=0,"
				+ (ignored ? "zero=1" : "") + ",keepEnabledLocation");

				inflated.findViewById(R.id.locignored)
				.setTag("$r,zero=" + (ignored ? "0" : "1") + ":configurelocation@" + index +
						",,,ignoreLocation");

				inflated.findViewById(R.id.locclear).setTag("$r,clearlocation=" + index + ",,,refreshLocations");
				inflated.findViewById(R.id.loccleargroup).setTag("$g,,,clearlocation=" + index);
				inflated.findViewById(R.id.loctraingroup).setTag("$g,,,trainlocation=" + index);
				inflated.findViewById(R.id.locuntrainwarn).setTag("$w,,,zero=" + (trained ? "0" : "1"));
				inflated.findViewById(R.id.loctrainwarn).setTag("$w,,,zero=" + (trained ? "1" : "0"));

				inflated.findViewById(R.id.loctrainconfirm)
				.setTag("$r,trainlocation=" + index + ",,,trainLocation");
				inflated.findViewById(R.id.loctraincancel).setTag("$r,trainlocation=0");

				inflated.findViewById(R.id.locclearconfirm)
				.setTag("$r,clearlocation=" + index + ",,,clearLocation");
				inflated.findViewById(R.id.locclearcancel).setTag("$r,clearlocation=0");

				// Rows whose address equals the "[UNAVAILABLE]" marker get a tag of their own.
				if ("[UNAVAILABLE]".equals(location.getAddress())) {
					inflated.setTag("$g,,,zero=1");
				}

				locationView.addView(inflated);

				index++;
			}

			locationView.setTag( "$g,,locationenabled=1");

			// Set just before the binder refresh that reads the freshly built tags.
			Prefs.set("zero".hashCode(), 0);
			new ViewBinder(this, locationView).refresh();
		}
	}

	/**
	 * Zeroes the same three index keys that onResume clears.
	 */
	private static void resetLocationTags() {
		Prefs.set(1280752795, 0);
		Prefs.set(1140394429, 0);
		Prefs.set(1098168578, 0);
	}

	public void ignoreLocation() {
		// Key 1280752795 holds a 1-based row index, so 1 selects location 0.
		final KnownLocation location = Prefs.getLocation(Prefs.getInt(1280752795) - 1);
		final boolean ignored = location.isIgnored();
		location.setIgnored(!ignored);
		// The list is saved and reloaded before refreshLocations reads it again; counters and
		// index keys are cleared in between.
		Prefs.saveLocation(location);
		Prefs.loadLocations();
		resetCounters();
		resetLocationTags();

		refreshLocations();
	}

	public void clearLocation() {
		// The row index comes from key 1098168578, again 1-based.
		Prefs.removeLocation(Prefs.getInt(1098168578) - 1);
		resetCounters();
		resetLocationTags();
		refreshLocations();
	}


	public void keepEnabledLocation() {
		final KnownLocation location = Prefs.getLocation(Prefs.getInt(1280752795) - 1);

		location.keepEnabled = !location.keepEnabled;

		Prefs.saveLocation(location);
		Prefs.loadLocations();
		resetCounters();
		resetLocationTags();

		refreshLocations();
	}

	public void trainLocation() {
		final KnownLocation location = Prefs.getLocation(Prefs.getInt(1140394429) - 1);

		// Toggle: a trained location loses its training, and an untrained one starts training.
		if (location.isTrained()) {
			location.clearTraining();
		} else {
			location.startTraining();
		}
		Prefs.saveLocation(location);
		Prefs.loadLocations();
		resetCounters();
		resetLocationTags();

		refreshLocations();
	}


	public void viewLocation() {
		savedRestartFlag = restartService;
		restartService = false;
		
		boolean ok = false;
		
		try {
			// MapLocation is first looked up by name. If the class is missing or starting it
			// throws, ok stays false and a geo: URI is opened instead.
			Class.forName("com.bravalia.juicedefender.MapLocation");
			ok = true;
		} catch (Exception x) { /* */ }
		
		if (ok) {
			try {
				
				// Request code 4, with the index passed 0-based.
				startActivityForResult(new Intent(this, MapLocation.class)
					.putExtra("index", Prefs.getInt(1280752795) - 1)
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 4);
			} catch (Exception x) {
				ok = false;
			}
		}
		
		if (!ok) {
			final KnownLocation location = Prefs.getLocation(Prefs.getInt(1280752795) - 1);
	
			// Locale.US keeps "." as the decimal separator in the URI, whatever the device locale
			// is.
			final String lat = String.format(Locale.US, "%1.4f", location.getLocation().getLatitude());
			final String lon = String.format(Locale.US, "%1.4f", location.getLocation().getLongitude());
	
			// Zoom drops as accuracy grows. For example, 2,500 gives sqrt(25) = 5 and zoom 15,
			// while 50 gives sqrt(0.5), truncated to 0, and zoom 20.
			final int zoom = 20 - (int) Math.sqrt(location.getLocation().getAccuracy() / 100.0f);
	
			try {
				Prefs.logInfo("JuiceDefender.Main", "View location: lat " + lat + " lon " + lon + " zoom " + zoom);
				final Intent intent = new Intent("android.intent.action.VIEW", Uri
						.parse("geo:" + lat + "," + lon + "?z=" + zoom));
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(this, "Maps app not found!", Toast.LENGTH_LONG).show();
			}
		}

		// Counters and index keys are cleared on both paths.
		resetCounters();
		resetLocationTags();

	}

	public void enableBands() {
		// Turns on all three band flags, which satisfies the check in checkBands.
		Prefs.setFlag(1532986526, true);
		Prefs.setFlag(1532986557, true);
		Prefs.setFlag(1532986588, true);
	}

	public void checkBands() {
		// Counts the set band flags; with fewer than two, the flag behind the network-mode status
		// entry is turned off.
		final int checked = (Prefs.getBoolean(1532986526) ? 1 : 0)
		+ (Prefs.getBoolean(1532986557) ? 1 : 0)
		+ (Prefs.getBoolean(1532986588) ? 1 : 0);
		if (checked < 2) {
			Prefs.setFlag(-794460488, false);
		}
	}

	public void locationNtModeTrainStart() {
		// A deadline one week ahead. The 1000l literal makes the product a long: 604,800,000 ms.
		Prefs.set(2020078641, System.currentTimeMillis() + 1000l * 60 * 60 * 24 * 7);
	}

	public void location4gTrainStart() {
		// Same week-ahead deadline, stored under key 1036705531.
		Prefs.set(1036705531, System.currentTimeMillis() + 1000l * 60 * 60 * 24 * 7);
	}

	public void allowRoot() {
		restartService = false;
		// The root check runs on a background thread, and restartService is cleared on both sides
		// of the start.
		new Thread(new RootCheckRunnable(this)).start();
		restartService = false;
	}

	final void updateCpuBars() {
		// Runs only with flag 523657946 set and mode 5, the advanced layout, which holds
		// R.id.rangecpu.
		if (Prefs.getBoolean(523657946)
				&& Prefs.getInt(-309425751) == 5) {
			
			cpuFrequencies = Prefs.getInts(508035155);
			
			final RangeBar bar = (RangeBar) findViewById(R.id.rangecpu);
			// Bar positions are indexes into cpuFrequencies, so max is length - 1; for example,
			// eight frequencies give positions 0..7.
			bar.setMax(cpuFrequencies.length - 1);
			bar.setValue(0, Prefs.getInt(-422051992));
			bar.setValue(1, Prefs.getInt(-708343502));
			bar.setValue(2, Prefs.getInt(1354144662));
		}
	}
	
	public void setupCPU() {
		// The CPU setup runs on a background thread.
		new Thread(new CpuSetupRunnable(this)).start();
	}

	public void changeGovernor() {
		if (Prefs.getBoolean(523657946)) {
			final int governorCount = Prefs.getStrings(986246989).length;
			// Cycles the governor index; with three names, 2 becomes 0.
			Prefs.set(-1029891412, (Prefs.getInt(-1029891412) + 1) % governorCount);
		}
	}

	public void checkLocationProvider() {
		// The setting is a comma-separated provider list; a null value skips the dialog.
		final String locationProvidersAllowed = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (locationProvidersAllowed != null && !locationProvidersAllowed.contains(LocationManager.NETWORK_PROVIDER)) {
			// restartService is held off while the dialog is open; both listeners get the old
			// value, and onActivityResult gets it back after the location settings.
			final boolean savedFlag = savedRestartFlag = restartService;
			restartService = false;
			new AlertDialog.Builder(this).setMessage(getString(R.string.networkprovider))
			.setPositiveButton(getString(R.string.enableit), new LocationSettingsListener(this))
			.setNeutralButton(getString(R.string.proceedanyway), new SetFlagClickListener(this, savedFlag))
			.setCancelable(true)
			.setOnCancelListener(new SetFlagCancelListener(this, savedFlag)).show();
		}
	}

	public void uninstallAosp() {
		// prepare runs before uninstall.
		AospUninstaller.prepare();
		AospUninstaller.uninstall(this);
	}

	final void runAospSetup() {
		// The dialog is handed to the background runnable together with this activity.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.pleasewait));
		new Thread(new AospSetupRunnable(this, progress)).start();
	}

	public void setupAosp() {

		// Status 10 runs setup at once. Otherwise USB debugging must be on first. Without forcing,
		// only status 20 offers a forced setup and other statuses do nothing. Forced mode or
		// status 21 asks for confirmation, with the message chosen by status.
		final int setupStatus = Prefs.getInt(1558608648);
		final boolean forced = Prefs.getBoolean(-1053594856);
		final boolean xperia = setupStatus == 21;

		if (setupStatus == 10) {
			runAospSetup();
		} else {
			if (Settings.Secure.getInt(getContentResolver(),
					Settings.Secure.ADB_ENABLED, 0) == 0) {
				Prefs.logError("JuiceDefender.Main", "USB debugging must be enabled!");
				new AlertDialog.Builder(this).setMessage(getString(R.string.usbdebugging))
				.setPositiveButton(getString(R.string.enableusbdebugging), new DevSettingsClickListener(this))
				.setNeutralButton(getString(R.string.cancel), new DismissButtonListener() )
				.show();
			}else if (!forced && !xperia) {
				if (setupStatus == 20) {
					new AlertDialog.Builder(this)
					.setTitle(getString(R.string.setupaospforcedtitle))
					.setMessage(getString(R.string.setupaospforcedprompt))
					.setNegativeButton(getString(R.string.setupaospforcedcancel), new ForcedAospDeclineListener(this))
					.setPositiveButton(getString(R.string.setupaospforcedok), new AospForcedListener(this)).show();
				}
			} else {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.setupaospforcedtitle))
				.setMessage(getString(xperia ? R.string.setupaospforced2prompt : R.string.setupaosprelaxedprompt))
				.setPositiveButton(getString(R.string.setupaospforcedok2), new ConfirmClickListener(this))
				.setNegativeButton(getString(R.string.setupaospforcedcancel2), new DismissDialogListener() )
				.show();
			}
		}
	}
	
	/**
	 * Non-null only from enterSMSPassword showing the dialog until confirmPassword or
	 * dismissPassword closes it.
	 */
	private AlertDialog passwordDialog = null;
	
	public void enterSMSPassword() {
		// With flag -337223825 set, the dialog opens filled with the stored password; otherwise
		// only the receiver state is synced.
		if (Prefs.getBoolean(-337223825)) {
			final View smsPasswordView = getLayoutInflater().inflate(R.layout.password, null);
			new ViewBinder(this, smsPasswordView).refresh();
			
			passwordDialog = new AlertDialog.Builder(this)
				.setView(smsPasswordView)
				.setCancelable(true)
	            .setOnCancelListener(new PasswordCancelListener(this))
				.show();
			
			((EditText) passwordDialog.findViewById(R.id.smspassword)).setText(Prefs.getString(109566240));
		} else {
			updateSmsReceiver();
		}
	}
	
	public void confirmPassword() {
		// The flag is cleared first and set again only for a password of 4 or more characters;
		// shorter text is still stored. For example, "abc" is saved and the receiver is disabled.
		Prefs.setFlag(-337223825, false);
		if (passwordDialog != null) {
			final String pass = ((EditText) passwordDialog.findViewById(R.id.smspassword)).getText().toString();
			passwordDialog.dismiss();
			passwordDialog = null;
		
			if (pass != null) {
				Prefs.set(109566240, pass);
				if (pass.length() > 3) {
					Prefs.setFlag(-337223825, true);
				}
			}
		}

		// Runs even when no dialog was open, so the receiver follows the flag just written.
		updateSmsReceiver();
	}
	
	public void dismissPassword() {
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		// Cleared whether or not a dialog was showing, so a later confirmPassword skips reading
		// the field.
		passwordDialog = null;
		Prefs.setFlag(-337223825, false);
		updateSmsReceiver();
	}
	
	private void updateSmsReceiver() {
		final boolean enabled = Prefs.getBoolean(-337223825);
		// Enables or disables the SmsReceiver component of the fixed package. DONT_KILL_APP keeps
		// the app running during the change.
		getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.bravalia.juicedefender.beta", "com.bravalia.juicedefender.SmsReceiver"),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
		
		Prefs.logVerbose("JuiceDefender.Main", "SMS receiver " + (enabled ? "enabled" : "disabled"));

	}
	
	public void disableDataOnWifi() {
	}

	final private static StringBuilder appendSeparator(final StringBuilder sb) {
		// Adds ", " only when something is already present, so the first item has no separator in
		// front.
		if (sb.length() > 0) {
			sb.append(", ");
		}
		return sb;
	}

	/**
	 * Each formatter resets statusBuilder at its start and returns a String copy. auxBuilder is
	 * separate so formatStatusSchedulesWeekend can keep its prefix while formatStatusSchedules
	 * uses statusBuilder.
	 */
	final private StringBuilder statusBuilder = new StringBuilder();
	final private StringBuilder auxBuilder = new StringBuilder();

	public String formatStats(final Condition... conditions) {
		final int value = Prefs.getInt(109757599);
		// The key holds the multiplier times 100: 250 gives "x2.50", and 100 or less gives "N/A".
		// The decimal separator follows the default locale.
		return value > 100 ? String.format("x%1.2f", value * 0.01f) : "N/A";
	}

	public String formatVersionString(final Condition... conditions) {
		return getString(R.string.versionformat, Prefs.getString(-180540521));
	}

	public String formatUpdated(final Condition... conditions) {
		// Key 564233425 holds the version replaced at the last update.
		return getString(R.string.updatedformat, Prefs.getString(564233425));
	}

	public String formatStatusService(final Condition... forConditions) {
		// Four results: running with a restart pending, running, stopped but due to start (restart
		// pending and flag 1836207775 set), or stopped.
		return App.isServiceRunning() ? getString(
				restartService ? R.string.servicerestart : R.string.servicerunning) :
					getString(restartService && Prefs.getBoolean(1836207775) ? R.string.servicewillstart : R.string.servicenotrunning);
	}

	public String formatStatusControls(final Condition... forConditions) {
		statusBuilder.setLength(0);

		if (Prefs.getBoolean(-460486569)) {
			statusBuilder.append(getString(R.string.data));
			if (Prefs.getBoolean(-1485253367)) {
				statusBuilder.append(" (").append(getString(R.string.cell)).append(')');
			}
		}

		if (Prefs.getBoolean(-1222792564)) {
			appendSeparator(statusBuilder).append(getString(R.string.wifi));

			// auxBuilder starts as " (" (length 2), so a length above 2 means a label is present
			// and needs ", " first. Empty parentheses total 3 characters, which fails the later >
			// 4 test, so they are dropped.
			auxBuilder.setLength(0);
			auxBuilder.append(" (");

			if (Prefs.getBoolean(1055032588)) {
				auxBuilder.append(getString(R.string.preferred));
			}

			if (Prefs.getBoolean(1182979108)) {
				if (auxBuilder.length() > 2) {
					auxBuilder.append(", ");
				}

				auxBuilder.append(getString(R.string.autodisable));
			}

			auxBuilder.append(")");

			if (auxBuilder.length() > 4) {
				statusBuilder.append(auxBuilder);
			}
		}

		if (Prefs.getBoolean(-794460488)) {
			// The list comes from formatNetworkModes, for example "2G/3G".
			appendSeparator(statusBuilder).append(getString(R.string.statusnetworkmode)).append(" (")
			.append(formatNetworkModes()).append(")");
		}

		if (Prefs.getBoolean(-1987107538)) {
			appendSeparator(statusBuilder).append(getString(R.string.s4g));
			if (Prefs.getBoolean(949104070)) {
				statusBuilder.append(" (").append(getString(R.string.autodisable)).append(")");
			}
		}

		if (Prefs.getBoolean(-620864442)) {
			appendSeparator(statusBuilder).append(getString(R.string.autosync));
			if (Prefs.getBoolean(1817564813)) {
				statusBuilder.append(" (").append(getString(R.string.ping)).append(")");
			}
		}

		return statusBuilder.toString();
	}

	public String formatStatusBluetooth(final Condition... forConditions) {
		statusBuilder.setLength(0);
		// Starts with the disable label and the duration from key 459288099, for example "5m" for
		// 300,000. Options follow, each after ", ".
		statusBuilder.append(getString(R.string.disable)).append(" ")
		.append(formatDuration(Prefs.getInt(459288099)));

		if (Prefs.getBoolean(-917615251)) {
			statusBuilder.append(", ").append(getString(R.string.enableoncharger));
		}

		if (Prefs.getBoolean(-2144565361)) {
			statusBuilder.append(", ").append(getString(R.string.enableoncall));
		}

		final String[] btDevices = Prefs.getStrings(825458763);
		if (btDevices.length > 0) {
			// Shows the number of stored device names, not the names themselves.
			statusBuilder.append(", ").append(getString(R.string.forcereconnect))
			.append(" (").append(btDevices.length).append(" devices)");
		}

		return statusBuilder.toString();
	}

	public String formatStatusBase(final Condition... forConditions) {
		statusBuilder.setLength(0);

		if (Prefs.getBoolean(-1721031173)) {
			statusBuilder.append(getString(R.string.data));
		}

		if (Prefs.getBoolean(-1720457882)) {
			appendSeparator(statusBuilder).append(getString(R.string.wifi));
		}

		if (Prefs.getBoolean(-44901766)) {
			appendSeparator(statusBuilder).append(getString(R.string.s3g));
		}

		if (Prefs.getBoolean(-1396204220)) {
			appendSeparator(statusBuilder).append(getString(R.string.s4g));
		}

		if (Prefs.getBoolean(-1720561428)) {
			appendSeparator(statusBuilder).append(getString(R.string.autosync));
		}

		return statusBuilder.toString();
	}

	public String formatStatusSchedules(final Condition... conditions) {
		statusBuilder.setLength(0);

		// Conditions by position: 0 schedule on, 1 its duration, 2 night on, 3 and 4 night start
		// and end, 5 peak on, 6 and 7 peak start and end, 8 peak duration. Entries from 9 on are
		// read by formatStatusSchedulesWeekend.
		if (conditions[0].getValue() == 1) {
			statusBuilder.append(getString(R.string.schedule)).append(" ").append(formatDuration(conditions[1].getValue())).append(", ");
		}

		if (conditions[2].getValue() == 1) {
			statusBuilder.append(getString(R.string.night));

			statusBuilder.append(" ").append(formatStartEnd(conditions[3], conditions[4])).append(", ");
		}

		if (conditions[5].getValue() == 1) {
			final int peakTime = conditions[8].getValue();
			// A peak duration of 0 is shown with the on label instead of a time.
			statusBuilder.append(getString(R.string.peak)).append(" ")
			.append(peakTime == 0 ? getString(R.string.on) : formatDuration(peakTime))
			.append(" ").append(formatStartEnd(conditions[6], conditions[7])).append(", ");
		}

		final int length = statusBuilder.length(); 
		// Each part ends with ", ", so the last two characters are cut; with nothing enabled the
		// result is "".
		return length == 0 ? "" : statusBuilder.substring(0, length - 2);
	}

	public String formatStatusSchedulesWeekend(final Condition... conditions) {

		auxBuilder.setLength(0);

		final String[] days = getResources().getStringArray(R.array.days);
		// Entries from index 9 map to days[index - 9]; with days 0 and 2 on, the prefix is the two
		// day names joined by a comma.
		for (int index = 9; index < conditions.length; index++) {
			if (conditions[index].getValue() == 1) {
				auxBuilder.append(days[index - 9]).append(',');
			}
		}

		// The trailing comma becomes ": " before the schedule text is appended.
		if (auxBuilder.length() > 0) auxBuilder.deleteCharAt(auxBuilder.length() - 1).append(": ");

		auxBuilder.append(formatStatusSchedules(conditions));

		return auxBuilder.toString();
	}

	public String formatStatusLocation(final Condition... conditions) {
		statusBuilder.setLength(0);

		if (Prefs.getBoolean(888391148)) {
			// Each unignored name is preceded by ", ". For names Home and Work, the insert at
			// position 2 gives ", <wifi label> (Home, Work)", and substring(2) later drops the
			// leading ", ".
			for (final KnownLocation location : (List<KnownLocation>) Prefs.getLocations()) {
				if (!location.isIgnored()) {
					statusBuilder.append(", ").append(location.getName());
				}
			}

			if (statusBuilder.length() > 0) {
				statusBuilder.insert(2, getString(R.string.wifi) + " (").append(")");
			}
		}

		if (Prefs.getBoolean(-794460488) && Prefs.getBoolean(-1447047901)) {
			statusBuilder.append(", ").append(formatNetworkModes());
		}

		if (Prefs.getBoolean(-1987107538) && Prefs.getBoolean(1984913689)) {
			statusBuilder.append(", ").append("4G");
		}

		// Every part starts with ", ", so dropping the first two characters removes the leading
		// separator.
		return statusBuilder.length() == 0 ? "" : statusBuilder.substring(2);
	}

	private static String formatNetworkModes() {
		final StringBuilder builder = new StringBuilder();
		// Each mode adds "/xG", and substring(1) drops the first slash: 2G and 3G give "2G/3G". 4G
		// needs both of its flags.
		if (Prefs.getBoolean(1532986526)) {
			builder.append("/2G");
		}

		if (Prefs.getBoolean(1532986557)) {
			builder.append("/3G");
		}

		if (Prefs.getBoolean(1532986588)
				&& Prefs.getBoolean(2121030085)) {
			builder.append("/4G");
		}
		return builder.length() == 0 ? "" : builder.substring(1);
	}

	public String formatStatusApps(final Condition... forConditions) {
		return statusText;
	}

	public String formatExtremeApps(final Condition... forConditions) {
		return statusText;
	}

	public String formatStatusTriggers(final Condition... forConditions) {
		statusBuilder.setLength(0);

		if (Prefs.getBoolean(-342006636)) {
			statusBuilder.append(getString(R.string.battery)).append(" ").append(Prefs.getInt(1130280190)).append("%");
		}

		if (Prefs.getBoolean(-1892632235)) {
			if (statusBuilder.length() > 0) {
				statusBuilder.append(", ");
			}

			statusBuilder.append(getString(R.string.screen));

			if (Prefs.getBoolean(204191638)) {
				statusBuilder.append(" (").append(getString(R.string.ignoreonlowbattery)).append(")");
			}
		}

		if (Prefs.getBoolean(-1111514460)) {
			if (statusBuilder.length() > 0) {
				statusBuilder.append(", ");
			}

			statusBuilder.append(getString(R.string.traffic)).append(" ").append(formatTraffic());
		}

		return statusBuilder.length() == 0 ? "" : statusBuilder.toString();
	}

	public String formatCPUFreqs(final Condition... forConditions) {
		// Each value is divided by 1000 for display; for example, 1,200,000 shows as 1200.
		return Prefs.getBoolean(523657946) ? getString(R.string.cpufreqsformat,
				cpuFrequencies[Prefs.getInt(-422051992)] / 1000,
				cpuFrequencies[Prefs.getInt(-708343502)] / 1000,
				cpuFrequencies[Prefs.getInt(1354144662)] / 1000) : "";

	}

	public String formatCPUGovernor(final Condition... forConditions) {
		// The name comes from the list cycled by changeGovernor, at the stored index.
		return (Prefs.getBoolean(523657946)) ?
				Prefs.getStrings(986246989)[Prefs.getInt(-1029891412)] :
					"";
	}

	public void pickHomeNetwork() {
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

		final ArrayList<String> ssids = new ArrayList<String>();

		// The disabled label is item 0. SelectItemListener receives the same list, so a chosen
		// position maps back to its text.
		ssids.add(getString(R.string.disabled));
		wifiManager.getConnectionInfo().getSSID();
		// the list is null while wifi is switched off
		if (configuredNetworks != null) {
			for (final WifiConfiguration configuredNetwork : configuredNetworks) {
				// SSIDs shorter than 3 characters are skipped, and the others go through
				// BluetoothState.normalizeSsid.
				if (configuredNetwork.SSID != null && configuredNetwork.SSID.length() >= 3) {
					ssids.add(BluetoothState.normalizeSsid(configuredNetwork.SSID));
				}
			}
		}

		final String customSsid = Prefs.getString(127547502);
		// The stored SSID is added when it is longer than 3 characters and not already listed, so
		// the current choice stays selectable.
		if (customSsid.length() > 3 && !ssids.contains(customSsid)) {
			ssids.add(customSsid);
		}

		new AlertDialog.Builder(this)
		.setItems(ssids.toArray(new String[ssids.size()]), new SelectItemListener(this, ssids))
		.setCancelable(true)
        .setOnCancelListener(new SelectCancelListener(this))
		.show();
	}

	public String formatHomeNetwork(final Condition... forConditions) {
		// Shows the stored SSID while flag 969435521 is set, otherwise the disabled label.
		return Prefs.getBoolean(969435521) ?
				Prefs.getString(127547502) :
					getString(R.string.disabled);
	}

	public String formatTimeout(final Condition... forConditions) {

		String format = "";

		if (Prefs.getBoolean(-1840144704)) {
			// The indexes are clamped and written back: the first to at most 4 (300 s, "5m") and
			// the second to at most 7 (3,600 s, "1h"). The third, used only with flag 969435521,
			// is not clamped. Seconds are multiplied by 1000 for formatDuration.
			if (Prefs.getInt(-2023505651) > 4) {
				Prefs.set(-2023505651, 4);
			}
			if (Prefs.getInt(-2067105268) > 7) {
				Prefs.set(-2067105268, 7);
			}

			format = getString(R.string.timeoutformat,
					formatDuration(1000 * timeoutOptions[Prefs.getInt(-2023505651)]),
					formatDuration(1000 * timeoutOptions[Prefs.getInt(-2067105268)]),
					Prefs.getBoolean(969435521) ? getString(R.string.timeouthomeformat,
							formatDuration(1000 * timeoutOptions[Prefs.getInt(-2067224128)])) : "");
		}

		return format;
	}

	public String formatBluetoothDevices(final Condition... forConditions) {
		return Prefs.getString(-1993093667);
	}

	public String formatBrightness(final Condition... forConditions) {
		String format = "";
		if (Prefs.getBoolean(-1323101744)) {

			int maxBright = Prefs.getInt(-767243177);
			int minBright = Prefs.getInt(-767243405);
			int minAuto = Prefs.getInt(-767243167),

			maxIndex = 14;

			// Indexes into brightnessSteps: -767243177 is kept in 7..14 (25..70), -767243405 at 15
			// or more (80..150), and -767243167 at 6 or less (-80..20). The string uses the values
			// stored after the clamp.
			if (maxBright < 7) {
				Prefs.set(-767243177, 7);
			} else if (maxBright > maxIndex) {
				Prefs.set(-767243177, maxIndex);
			}

			if (minBright < maxIndex + 1) {
				Prefs.set(-767243405, maxIndex + 1);
			}

			if (minAuto > 6) {
				Prefs.set(-767243167, 6);
			}

			// For example, stored indexes 2, 10 and 18 under the three keys in argument order give
			// -40, 45 and 125.
			format = getString(R.string.brightnessformat, brightnessSteps[Prefs.getInt(-767243167)],
					brightnessSteps[Prefs.getInt(-767243177)], brightnessSteps[Prefs.getInt(-767243405)]);
		}

		return format;
	}

	public String formatTemperature(final Condition... forConditions) {

		// The condition value picks the level; for example, 3 gives 70.
		return Prefs.getBoolean(-1323101744) ?
				getString(R.string.temperatureformat,
						temperatureLevels[forConditions[0].getValue()]) : "";
	}

	public String formatAdaptiveStartEnd(final Condition... forConditions) {
		String format = "";

		if (Prefs.getBoolean(-1751917527)) {
			final int startIndex = Prefs.getInt(-1293776236);
			final int endIndex = Prefs.getInt(865678221);

			// The defaults are the caps: a larger start index is stored back as 4, and a smaller
			// end index as 7. For example, 2 and 9 give 1 h and 30 min, both non-zero, so the
			// start-and-end format shows "1h" and "30m". 0 and 10 give two zeros and "".
			int start = 4;
			int end = 7;

			if (startIndex > start) {
				Prefs.set(-1293776236, start);
			} else {
				start = startIndex;
			}

			if (endIndex < end) {
				Prefs.set(865678221, end);
			} else {
				end = endIndex;
			}

			final int startTime = adaptiveDurations[start];
			final int endTime = adaptiveDurations[end];

			final int formatId = startTime == 0 ? (endTime == 0 ? 0 : R.string.adaptiveendformat)
					: (endTime == 0 ? R.string.adaptivestartformat : R.string.adaptivestartendformat);

					format = formatId == 0 ? "" : getString(formatId, formatDuration(startTime), formatDuration(endTime));
		}

		return format;
	}

	public String formatStartEnd(final Condition... forConditions) {

		// Each step is 30 minutes; for example, 14 gives 25,200,000 ms, seven hours after
		// midnight. Equal start and end show the quick-box text instead.
		final long start = 30 * 1000l * 60 * forConditions[0].getValue();
		final long end = 30 * 1000l * 60 * forConditions[1].getValue();

		return start != end ? getString(R.string.startendformat, formatTime(start), formatTime(end)) :
			getString(R.string.quickboxonly);
	}

	private String formatDuration(final int duration) {
		// 999,999,000 is the largest timeout option times 1000 and shows as never. Other values
		// truncate to whole hours, minutes or seconds: 5,400,000 gives "1h", 90,000 gives "1m" and
		// 45,000 gives "45s".
		return duration == 1000 * 999999 ? getString(R.string.never) : (duration >= 1000 * 60 * 60 ?
				(duration / (1000 * 60 * 60)) + "h" :
					(duration >= 1000 * 60 ? (duration / (1000 * 60)) + "m" :
						(duration / 1000) + "s"));
	}

	private String formatTime(final long time) {
		// Today's local midnight, with milliseconds left as they are, plus the offset, formatted
		// as a time of day only.
		final Date date = new Date();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		return DateUtils.formatDateTime(this, date.getTime()
				+ time, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_ABBREV_ALL);
	}

	public String formatTraffic(final Condition... forConditions) {
		// Shows the count from key 367636238 and two durations from keys -1168983614 and
		// 856643717.
		return Prefs.getBoolean(-1111514460) ? getString(
				R.string.trafficformat,
				Prefs.getInt(367636238),
				formatDuration(Prefs.getInt(-1168983614)),
				formatDuration(Prefs.getInt(856643717)))
				: "";
	}

	public void anchorBattery() {
		// The anchor helpers target tab 4 for battery, apps and location, tab 3 for weekend and
		// schedule, and tab 2 for the rest.
		showAnchorAt(4, findViewById(R.id.anchorbattery));
	}

	public void anchorCPU() {
		showAnchorAt(2, findViewById(R.id.anchorcpu));
	}

	public void anchorBrightness() {
		showAnchorAt(2, findViewById(R.id.anchorbrightness));
	}

	public void anchorTimeout() {
		showAnchorAt(2, findViewById(R.id.anchortimeout));
	}

	public void anchorConfigureApps() {
		showAnchorAt(4, findViewById(R.id.anchorconfigureapps));
	}

	public void anchorLocation() {
		showAnchorAt(4, findViewById(R.id.anchorlocation));
	}

	public void anchorMobileData() {
		showAnchorAt(2, findViewById(R.id.anchormobiledata));
	}

	public void anchorBluetooth() {
		showAnchorAt(2, findViewById(R.id.anchorbluetooth));
	}

	public void anchorBaseControls() {
		showAnchorAt(2, findViewById(R.id.anchorbasecontrols));
	}

	public void anchorWeekend() {
		showAnchorAt(3, findViewById(R.id.anchorweekend));
	}

	public void anchorSchedule() {
		showAnchorAt(3, findViewById(R.id.anchorschedule));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (!App.enabled) {
		}

		// Returning false leaves the key unconsumed.
		return false;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (App.enabled && agreed) {
				// Back on tab 1 closes the screen; on any other tab it first returns to tab 1.
				if (tabHost.getCurrentTab() == 1) {
					this.finish();
				} else {
					tabHost.setCurrentTab(1);
				}
			} else {
				// Before acceptance, or in the uninstall state, back finishes and also kills the
				// process.
				finish();
				Process.killProcess(Process.myPid());
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (App.enabled && agreed) {
				// Left and right move one tab; up and down add 0, which sets the current tab
				// again.
				tabHost.setCurrentTab(tabHost.getCurrentTab()
						+ (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1
								: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1
										: 0));
			}
		}

		return false;
	}
}
