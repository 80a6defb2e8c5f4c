package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.bravalia.juicedefender.beta.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The application: global state read everywhere, start-up of the data store and the first-run
 * defaults, the licence state and the e-mail/report helpers.
 */
public class App extends Application {
	private static final String TAG = "JuiceDefender.App";

	/** False only for a beta copy while the stable package is installed too (Main shows the uninstall screen). */
	static boolean enabled = true;
	/** This is the beta package (com.bravalia.juicedefender.beta). */
	static boolean beta;
	/** Beta builds write warnings and errors to the log the users send. */
	static boolean DEBUG;
	/** The level in force: 1 free, 2 Plus, 3 Ultimate. It comes from the licence state only. */
	static int level = 1;
	/** The notification icon family; it shows the level. */
	static int iconStyle = 1;
	/** Set once the data store is open; the Service does nothing before. */
	static boolean initialized;
	/** What the licence check asks about: this package, and the device it runs on. */
	static String checkId = "", checkToken = "";
	/** The licence check started by checkLicense, ended by ModeChangeListener with its result. */
	static DeferredCheck pendingCallback;

	private static App app;
	private static boolean serviceRunning;
	private static Thread.UncaughtExceptionHandler defaultHandler;

	/** Setup version: Service.loadSettings runs the service only when the stored one is this. */
	private static final int SETUP_VERSION = 27;
	/** Locale choice of doSetLanguage: true for English, false for the system language. */
	private static final int PREF_ENGLISH = "language".hashCode();

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		beta = getPackageName().endsWith(".beta");
		DEBUG = beta;
		// The beta copy stays off while the stable one is installed, so both never run at once.
		enabled = !beta || !isInstalled("com.bravalia.juicedefender");
		if (!JuiceDatabase.initialize(this)) {
			return;
		}
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		initialized = enabled;
		init(this, JuiceDatabase.getInt(789482427) != SETUP_VERSION);
	}

	/**
	 * Reads the licence state into the level and hands BluetoothState this process's context; on a first run (setup version
	 * not yet stored) detects the device's interfaces, applies the default profile and stores the setup version.
	 */
	static void init(Context context, boolean firstRun) {
		checkId = context.getPackageName();
		checkToken = getDeviceIdentifier();
		readLicence(System.currentTimeMillis());
		BluetoothState.resetData(context);
		if (firstRun) {
			BluetoothState.update(context);
			JuiceDatabase.logInfo(TAG, "First run: applying the default settings");
			if (JuiceDatabase.getInt(-309425751) == 0) {
				JuiceDatabase.setIntPref(-309425751, 1);
			}
			Service.applyProfile();
			JuiceDatabase.setIntPref(789482427, SETUP_VERSION);
		}
	}

	/**
	 * A licence is valid while the time a successful check stored (key 1171183387) lies ahead;
	 * it grants the Ultimate level. Without one the level is the free one.
	 */
	private static void readLicence(long now) {
		level = JuiceDatabase.getLong(1171183387) > now ? 3 : 1;
		iconStyle = level;
	}

	/**
	 * Re-reads the level from the stored licence state and starts a licence check, unless one
	 * is running; its answer reaches ModeChangeListener, which stores it for the next read.
	 */
	static void checkLicense(Context context, long now) {
		readLicence(now);
		if (pendingCallback == null) {
			pendingCallback = new DeferredCheck(context, checkId, checkToken, new ModeChangeListener(now));
		}
	}

	private boolean isInstalled(String packageName) {
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	static void onServiceStart() {
		serviceRunning = true;
	}

	static void onServiceStop() {
		serviceRunning = false;
	}

	static boolean isServiceRunning() {
		return serviceRunning;
	}

	/** A handled exception: only logged to the system log. */
	static void logException(Throwable e) {
		Log.w(TAG, "Exception", e);
	}

	static void reportException(Throwable e) {
		reportException(app, e);
	}

	/**
	 * An exception that should not happen. It goes to the system log only: the data store's own
	 * write errors come here, so writing it to the store's log could loop.
	 */
	static void reportException(Context context, Throwable e) {
		Log.e(TAG, "Unexpected exception" + (context == null ? "" : " in " + context.getPackageName()), e);
	}

	/** The crash is written to the log (and the log flushed), then the system handler ends the process. */
	final void handleCrash(Throwable ex) {
		try {
			JuiceDatabase.logError(TAG, "Crash: " + Log.getStackTraceString(ex));
			JuiceDatabase.flushLog();
		} catch (Throwable t) {
			Log.e(TAG, "Crash not logged", t);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(Thread.currentThread(), ex);
		}
	}

	/** Suffix of the tracked page names: the level, and "b" for a beta build. */
	static String getTrackingLabel() {
		return level + (beta ? "b" : "");
	}

	static String getMarketPrefix() {
		return "market://details?id=";
	}

	/** Appended to the market link: where the visit came from (an automatic prompt or the user). */
	static String getReferrer(boolean auto) {
		return "&referrer=utm_source%3D" + getTrackingLabel() + "%26utm_medium%3D" + (auto ? "auto" : "manual");
	}

	/** The device's Android id, or "" when it has none. */
	static String getDeviceIdentifier() {
		String id = app == null ? null : Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * Applies the language chosen with doSetLanguage: English or the system language. With
	 * toggle, the choice is switched first.
	 */
	static void applyLanguage(Context context, boolean toggle) {
		boolean english = JuiceDatabase.getBool(PREF_ENGLISH);
		if (toggle) {
			english = !english;
			JuiceDatabase.setBoolPref(PREF_ENGLISH, english);
		}
		final Resources res = context.getResources();
		final Configuration config = res.getConfiguration();
		config.locale = english ? Locale.ENGLISH : Resources.getSystem().getConfiguration().locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Opens the e-mail chooser for a message to the developer, with the full log after the text
	 * unless noLog. An empty address sends it to the log address.
	 */
	static void sendEmail(Activity activity, String chooserTitle, String subject, String text, String address,
			boolean noLog) {
		JuiceDatabase.flushLog();
		final StringBuilder body = new StringBuilder(text);
		if (!noLog) {
			body.append("\n\n").append(deviceReport(activity, new int[] {0, 1, 2, 4, 5, 6, 8, 9, 10, 11}))
				.append("\n\n").append(JuiceDatabase.getLog(250, true));
		}
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
			.putExtra(Intent.EXTRA_EMAIL, new String[] {address.length() > 0 ? address : activity.getString(R.string.logaddress)})
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, body.toString());
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}

	/** Sends the device fields named by their numbers (see deviceReport) to the report form formKey. */
	static void sendReport(Activity activity, String formKey, int[] fields) {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		for (int field : fields) {
			values.put("entry." + field, reportField(activity, field));
		}
		JuiceDatabase.logInfo(TAG, "Report sent");
		Toast.makeText(activity, ReportForm.submit(formKey, values) ? R.string.reportsent : R.string.reportfailed,
				Toast.LENGTH_SHORT).show();
	}

	/** The named device fields, one "name: value" line each. */
	static String deviceReport(Context context, int[] fields) {
		final StringBuilder report = new StringBuilder();
		for (int field : fields) {
			report.append(REPORT_FIELDS[field]).append(": ").append(reportField(context, field)).append('\n');
		}
		return report.toString();
	}

	private static final String[] REPORT_FIELDS = {"Model", "Product", "Android", "SDK", "Build", "Manufacturer",
		"Version", "Device", "Data method", "Phone type", "Root", "AOSP helper", "Operator"};

	private static String reportField(Context context, int field) {
		switch (field) {
			case 0: return Build.MODEL;
			case 1: return Build.PRODUCT;
			case 2: return Build.VERSION.RELEASE;
			case 3: return Integer.toString(Build.VERSION.SDK_INT);
			case 4: return Build.DISPLAY;
			case 5: return Build.MANUFACTURER;
			case 6: return JuiceDatabase.getString(-180540521);
			case 7: return Integer.toString(getDeviceIdentifier().hashCode());
			case 8: return Integer.toString(JuiceDatabase.getInt(1443207723));
			case 9: return Integer.toString(JuiceDatabase.getInt(-1028037208));
			case 10: return Boolean.toString(JuiceDatabase.getBool(372922283));
			case 11: return Integer.toString(JuiceDatabase.getInt(1558608648));
			default:
				final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				return tm == null ? "" : tm.getNetworkOperatorName();
		}
	}
}
