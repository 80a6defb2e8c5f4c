/*
 * Runs as a background Android service that turns stored JuiceDatabase preferences into live
 * control of mobile data, Wi-Fi, WiMAX, network mode, sync, Bluetooth, screen lock and brightness.
 * Static helpers write preference defaults for each profile and then clamp them to App.level.
 * onCreate starts the ServiceWorker thread and waits for its handler; handleCommand, which runs on
 * every start command, calls loadSettings, tears down whatever the previous run registered, and
 * then either shuts the service down or rebuilds the receiver filter, pending intents, listeners
 * and notification. Most fields are read and written by ServiceWorker and the listener classes, so
 * this instance is state shared between the main thread and the worker. A clean-exit flag written
 * in onDestroy and checked in onCreate, plus a self-addressed SERVICE_CHECK alarm, let a later
 * start detect an unclean exit and act as a watchdog.
 */
package com.bravalia.juicedefender;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.bravalia.juicedefender.beta.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class Service extends android.app.Service {
	/**
	 * Evaluated once at class load. isApi9Plus switches off the alarm-aware and sync-off night
	 * options and chooses the timestamp given to a transparent notification icon.
	 */
	static final boolean isApi8Plus = Build.VERSION.SDK_INT >= 8;
	static final boolean isApi9Plus = Build.VERSION.SDK_INT >= 9;
	/**
	 * Package names of the same three clock apps whose alarm providers getNextAlarmTime queries.
	 */
	static final HashSet alarmClockPackages = new HashSet(Arrays.asList(new String[] {
		"com.android.alarmclock",
		"com.android.deskclock",
		"com.htc.android.alarmclock",
	}));
	/**
	 * String.hashCode values of broadcast actions, computed in the static block so an action can
	 * be compared as an int.
	 */
	static final int connectivityChangeHash;
	static final int wifiStateChangedHash;
	/**
	 * Hashes of custom and system actions kept in a fixed order; reordering the list shifts every
	 * later index.
	 */
	static final int[] actionHashes;
	/**
	 * networkNames, stateNames and stateSuffixes are parallel label tables of six entries.
	 * networkNames has the same length as the outer dimension of controlStatus and the other
	 * per-control arrays.
	 */
	static final String[] networkNames;
	static final String[] stateNames;
	static final String[] stateSuffixes;
	/**
	 * Set true by handleCommand. While it is true, a SERVICE_CHECK start returns at once; onCreate
	 * resets it to false.
	 */
	private static boolean serviceStarted;
	/**
	 * When true, onDestroy does not schedule the five-minute restart alarm.
	 */
	static boolean shuttingDown;
	/**
	 * The fields from here down to savingsRatio are recomputed by loadSettings on every start.
	 * Most are ANDed with a master switch, so scheduleWifi, for example, is false whenever
	 * wifiControl is false.
	 */
	int notificationStyle;
	boolean lockEnabled;
	boolean mobileDataForced;
	boolean iconTransparent;
	boolean notificationQuickBox;
	boolean fourGAvailable;
	boolean lteEnabled;
	boolean detectLte;
	boolean detectNetworkMode;
	boolean detectPhoneType;
	boolean systemAddon;
	boolean cpuControl;
	/**
	 * Holds the stored method number, but loadSettings overrides it with 5 in tablet-only mode, 4
	 * for tablet data, or 0 when method 1 or 2 finds no mobile interfaces.
	 */
	int dataMethod;
	boolean keepAlive;
	boolean mobileControl;
	boolean dataAndWifiOn;
	boolean mobileWifiTrigger;
	boolean dataAutofix;
	boolean tabletData;
	boolean tabletOnlyMode;
	boolean wifiControl;
	boolean wifiAutoDisable;
	boolean wifiForced;
	boolean ntWithWifi;
	boolean networkModeControl;
	boolean networkModeDataToggle;
	boolean networkModeWifiTrigger;
	boolean wimaxControl;
	boolean wimaxAutoDisable;
	boolean wimaxWithWifi;
	boolean wimaxWifiTrigger;
	boolean syncControl;
	boolean syncWithData;
	boolean syncHasAccounts;
	boolean backgroundDataControl;
	boolean gpsControl;
	long forcedTimeoutMs;
	int lteMode;
	int dataMode;
	boolean netTimerOne;
	boolean lteTimerEnabled;
	boolean cpuCheckEnabled;
	int cpuLevelHigh;
	int cpuLevelMid;
	int cpuLevelLow;
	boolean keepDataPref;
	boolean keepWifiPref;
	boolean keepNetworkModePref;
	boolean keepWimaxPref;
	boolean keepSyncPref;
	boolean bluetoothControl;
	boolean bluetoothOnCall;
	boolean bluetoothOnCallActive;
	boolean bluetoothChargerMode;
	boolean bluetoothReconnect;
	/**
	 * bluetoothIdleMs comes straight from a pref. bluetoothReconnectDelayMs is 15000 unless
	 * reconnect is available, in which case it grows with the number of saved devices.
	 */
	long bluetoothIdleMs;
	long bluetoothReconnectDelayMs;
	String[] bluetoothDevices;
	int bluetoothOnCallCountdown;
	boolean scheduleEnabled;
	boolean scheduleMobile;
	boolean scheduleWifi;
	boolean scheduleNetworkMode;
	boolean scheduleWimax;
	boolean scheduleSync;
	long scheduleWarmupMs;
	boolean nightMode;
	boolean nightAirplane;
	boolean nightSilent;
	boolean nightVibrate;
	boolean nightAlarmAware;
	boolean nightSyncOff;
	/**
	 * After loadSettings these are absolute epoch milliseconds, built from half-hour slots plus
	 * today's midnight and rolled so that the window ends in the future.
	 */
	long nightStartMs;
	long nightEndMs;
	long nightStartOffset;
	long nightEndOffset;
	boolean peakMode;
	boolean peakMobile;
	boolean peakWifi;
	boolean peakNetworkMode;
	boolean peakWimax;
	boolean peakSync;
	long peakStartMs;
	long peakEndMs;
	long peakRepeatMs;
	long peakTimeoutMs;
	boolean batteryMode;
	boolean usbCharging;
	boolean acCharging;
	boolean chargerMode;
	int batteryPercent;
	boolean screenControl;
	boolean screenUnlock;
	boolean screenChargingOnly;
	boolean screenMobile;
	boolean screenWifi;
	boolean screenNetworkMode;
	boolean screenWimax;
	boolean screenSync;
	boolean brightnessMode;
	boolean brightnessDimmer;
	boolean brightnessFilter;
	boolean colorTemperature;
	int minBrightnessSetting;
	int minBrightness;
	int maxBrightness;
	int tempThreshold;
	int lightSensorMode;
	int sensorSamples;
	/**
	 * A brightness multiplier computed in loadSettings. Results below 1 are pulled halfway toward
	 * 1 before use.
	 */
	double brightnessScale;
	boolean customProfileEnabled;
	boolean appsLoaded;
	boolean interactiveApps;
	boolean extendedTraining;
	boolean dataCustomOn;
	boolean appsWifi;
	boolean appsNetworkMode;
	boolean appsWimax;
	boolean appsSync;
	boolean trafficControl;
	int trafficKb;
	long trafficIntervalMs;
	long trafficWindowMs;
	boolean wifiLocationEnabled;
	boolean wimaxLocationEnabled;
	boolean wimaxTrainingActive;
	boolean networkModeLocationEnabled;
	boolean networkModeTrainingActive;
	boolean lockControl;
	boolean lockScreenEnabled;
	boolean homeNetworkEnabled;
	/**
	 * timeoutStartMs, lockDelay and homeLockDelay are in milliseconds and are derived from indices
	 * into Main.timeoutOptions.
	 */
	int timeoutStartMs;
	int lockDelay;
	int keyguardDelayMs;
	int homeLockDelay;
	boolean thirdPartyDisabled;
	boolean thirdPartyEnabled;
	String thirdPartyTag;
	boolean networkModeSwitching;
	/**
	 * Set in onCreate according to the stored phone type; dataMode and lteMode are each one of
	 * these three values.
	 */
	int networkModeA;
	int networkModeB;
	int networkModeC;
	int savingsRatio;
	WifiManager wifiManager;
	TelephonyManager telephonyManager;
	AlarmManager alarmManager;
	ConnectivityManager connectivityManager;
	BluetoothAdapter bluetoothAdapter;
	ContentResolver contentResolver;
	LocationManager locationManager;
	ActivityManager activityManager;
	KeyguardManager keyguardManager;
	KeyguardManager.KeyguardLock keyguardLock;
	NotificationManager notificationManager;
	Notification notification;
	RemoteViews notificationView;
	WindowManager windowManager;
	SensorManager sensorManager;
	Sensor lightSensor;
	SensorEventListener lightListener;
	View dimmerView;
	View colorView;
	WindowManager.LayoutParams overlayParams;
	Intent lockIntent;
	/**
	 * Each PendingIntent is created in handleCommand only when its feature is enabled, so any of
	 * them can be null. releaseResources nulls most of them before the next build.
	 */
	PendingIntent delayedDisableIntent;
	PendingIntent ntTimeoutIntent;
	PendingIntent lockTimeoutIntent;
	PendingIntent keyguardTimeoutIntent;
	PendingIntent batteryCheckIntent;
	PendingIntent serviceCheckIntent;
	PendingIntent wifiAutoDisableIntent;
	PendingIntent wimaxAutoDisableIntent;
	PendingIntent wifiAutoDisableClearIntent;
	PendingIntent wimaxAutoDisableClearIntent;
	PendingIntent dataClearIntent;
	PendingIntent wifiClearIntent;
	PendingIntent wimaxClearIntent;
	PendingIntent ntClearIntent;
	PendingIntent nightStartIntent;
	PendingIntent nightStopIntent;
	PendingIntent sunCycleIntent;
	PendingIntent bluetoothCallIntent;
	PendingIntent bluetoothAutoIntent;
	TrafficCounter trafficCounter;
	/**
	 * Reflective handles. getMobileDataEnabledMethod is null when the method is absent.
	 * setRadioMethod also stays null on failure, and loadSettings then forces tablet-only mode
	 * whenever tablet data is on.
	 */
	Method getMobileDataEnabledMethod;
	Method setRadioMethod;
	/**
	 * Six colours loaded in onCreate from the notification colour resources.
	 */
	int[] networkColors;
	/**
	 * Six entries in the same order as notificationTextIds, notificationHintIds and
	 * notificationIconIds: 0 and 1 clear, 2 enable, 3 disable, 4 opens the launcher, 5 opens
	 * QuickBox.
	 */
	PendingIntent[] notificationIntents;
	private PhoneStateListener dataStateListener;
	private PhoneStateListener callStateListener;
	private boolean dataNetworkModeControl;
	private long scheduleIntervalMs;
	private boolean mmsReceiverEnabled;
	private boolean keyguardSecure;
	private AppsCallback appsListener;
	/**
	 * 21 labels built in onCreate, the same count as the inner dimension of controlStatus. Index 2
	 * is the schedule label and index 5 the peak label, the reason numbers passed by
	 * scheduleTimedStart and schedulePeakRepeat.
	 */
	String[] reasonNames;
	/**
	 * Refreshed at the start of onCreate, handleCommand and onDestroy. The schedule methods
	 * compute alarm times from whatever value it held at the last refresh.
	 */
	long nowMs;
	PhoneStateListener cellLocationListener;
	LocationListener locationListener;
	/**
	 * One row of 21 ints per control. controlReasons, controlStates and controlSlots hold one
	 * entry per control.
	 */
	final int[][] controlStatus;
	final String[] controlReasons;
	final int[] controlStates;
	final int[] controlSlots;
	Intent widgetUpdateIntent;
	Intent dataWidgetIntent;
	Intent ntWidgetIntent;
	int cellListenerMode;
	/**
	 * Index 0 is the empty string, so mode 0 prints as nothing.
	 */
	final String[] cellListenerModeNames;
	boolean wifiNotified;
	boolean ntNotified;
	KnownLocation currentWifiLocation;
	/**
	 * Both are built in the constructor with a reference to this service. The receiver is
	 * registered on the application context in handleCommand; the thread is started once in
	 * onCreate.
	 */
	private final ServiceBroadcastReceiver mainReceiver;
	final ServiceWorker workerThread;
	String homeNetworkSsid;
	Location cellLocation;
	Location wifiLocation;
	Location lastFineLocation;
	/**
	 * Parallel resource tables indexed the same way as notificationIntents.
	 */
	final int[] notificationTextIds;
	final int[] notificationHintIds;
	final int[] notificationIconIds;
	final int[] cpuSteps;
	/**
	 * If set, onDestroy finishes it and clears it.
	 */
	DeferredCheck pendingTask;
	// Worker state kept on the service: the user's state per control, and counters and flags
	// that ServiceWorker reads and writes.
	final int[] userStates = new int[6];
	boolean locationRetry;
	int restartCount;
	boolean airplaneDataRestore;
	final Screen screen = new Screen();
	// Alarms the worker cancels; the same actions as the ones scheduled below, so cancel matches.
	PendingIntent scheduleStartIntent;
	PendingIntent scheduleEndIntent;
	PendingIntent peakStartIntent;
	PendingIntent peakEndIntent;
	PendingIntent peakScheduleStartIntent;
	PendingIntent peakScheduleEndIntent;
	/**
	 * Created in handleCommand only when night mode is on.
	 */
	PendingIntent nightStartForcedIntent;

	// Time of the last screen change, read by LightSensorListener.
	static final class Screen {
		long lastChange;
	}

	/**
	 * Runs before the service has a Context, so it allocates only plain arrays and intents.
	 * Anything that needs resources or system services waits for onCreate.
	 */
	public Service()
	{
		controlStatus = new int[6][21];
		controlReasons = new String[6];
		controlStates = new int[6];
		controlSlots = new int[6];
		// Widget refresh broadcasts. A normal start sends only the first two; the shutdown path in
		// handleCommand sends all three.
		widgetUpdateIntent = new Intent("com.bravalia.juicedefender.action.WIDGET_UPDATE");
		dataWidgetIntent = new Intent("com.bravalia.juicedefender.action.DATAWIDGET_UPDATE");
		ntWidgetIntent = new Intent("com.bravalia.juicedefender.action.NTMODEWIDGET_UPDATE");
		cellListenerMode = 0;
		cellListenerModeNames = (new String[] {
"", "WiFi", "Wimax", "WCDMA", "LTE"
		});
		wifiNotified = false;
		ntNotified = false;
		currentWifiLocation = null;
		mainReceiver = new ServiceBroadcastReceiver(this);
		workerThread = new ServiceWorker(this);
		homeNetworkSsid = "";
		cellLocation = null;
		wifiLocation = null;
		lastFineLocation = null;
		notificationTextIds = (new int[] {
R.string.connectivityenabled, R.string.connectivitydisabled, R.string.enableconnectivity, R.string.disableconnectivity, R.string.openjd, R.string.quickbox
		});
		notificationHintIds = (new int[] {
R.string.taptodisableconnectivity, R.string.taptoenableconnectivity, R.string.taptoenableconnectivity, R.string.taptodisableconnectivity, R.string.empty, R.string.empty
		});
		notificationIconIds = (new int[] {
R.drawable.button_green, R.drawable.button_red, R.drawable.button_gray, R.drawable.button_gray, R.drawable.button_unselected, R.drawable.button_unselected
		});
		cpuSteps = (new int[] {
8, 5, 10, 9, 12, 5, 6, 3
		});
		pendingTask = null;
	}

	/**
	 * Writes the per-control schedule switches that loadSettings reads: the keys behind
	 * scheduleMobile, scheduleWimax, scheduleWifi and scheduleSync are set true, and the key
	 * behind scheduleNetworkMode false.
	 */
	protected static final void resetScheduleControls()
	{
		JuiceDatabase.setBoolPref(1162632897, true);
		JuiceDatabase.setBoolPref(902363584, false);
		JuiceDatabase.setBoolPref(-687059062, true);
		JuiceDatabase.setBoolPref(1163206188, true);
		JuiceDatabase.setBoolPref(1163102642, true);
	}

	/**
	 * Sets all five per-control peak switches true; loadSettings reads them as peakMobile,
	 * peakNetworkMode, peakWimax, peakWifi and peakSync.
	 */
	protected static final void resetPeakControls()
	{
		JuiceDatabase.setBoolPref(-51259127, true);
		JuiceDatabase.setBoolPref(-1711734264, true);
		JuiceDatabase.setBoolPref(-992232494, true);
		JuiceDatabase.setBoolPref(-50685836, true);
		JuiceDatabase.setBoolPref(-50789382, true);
	}

	/**
	 * Enables the per-control screen switches for data, network mode, WiMAX and Wi-Fi. The
	 * screenSync switch is true only when the sync-control key is set and either the syncWithData
	 * key or the background-data key is set; with applyAllDefaults' values (sync on, ping on,
	 * background off) it comes out true.
	 */
	protected static final void resetScreenControls()
	{
		JuiceDatabase.setBoolPref(-416900586, true);
		JuiceDatabase.setBoolPref(-905858091, true);
		JuiceDatabase.setBoolPref(-411608033, true);
		JuiceDatabase.setBoolPref(-416327295, true);
		JuiceDatabase.setBoolPref(-416430841, JuiceDatabase.getBool(-620864442) && (JuiceDatabase.getBool(1817564813) || JuiceDatabase.getBool(1261407986)));
	}

	/**
	 * Restores the app-trigger switches: data, network mode, WiMAX and Wi-Fi on, sync off.
	 * loadSettings reads them only while the custom profile is on.
	 */
	protected static final void resetAppsControls()
	{
		JuiceDatabase.setBoolPref(1185820956, true);
		JuiceDatabase.setBoolPref(1711251803, true);
		JuiceDatabase.setBoolPref(-1411056475, true);
		JuiceDatabase.setBoolPref(1186394247, true);
		JuiceDatabase.setBoolPref(1186290701, false);
	}

	/**
	 * Writes a complete baseline to the preference store. Nothing is reloaded here; the values
	 * take effect at the next loadSettings, which runs from handleCommand.
	 */
	private static void applyAllDefaults()
	{
		JuiceDatabase.setBoolPref(-1485253367, false);
		JuiceDatabase.setBoolPref(-794460488, false);
		// 900000 ms, or 15 minutes, becomes forcedTimeoutMs.
		JuiceDatabase.setIntPref(-1587143134, Integer.valueOf(900000));
		JuiceDatabase.setBoolPref(-882161517, true);
		JuiceDatabase.setBoolPref(1532986526, true);
		JuiceDatabase.setBoolPref(1532986557, true);
		JuiceDatabase.setBoolPref(1532986588, true);
		// The sync-control and syncWithData keys must be written before resetScreenControls runs,
		// because it derives the screenSync default from them.
		JuiceDatabase.setBoolPref(-620864442, true);
		JuiceDatabase.setBoolPref(1817564813, true);
		JuiceDatabase.saveSyncAccounts(new ArrayList());
		JuiceDatabase.setBoolPref(1261407986, false);
		JuiceDatabase.setBoolPref(1907607383, false);
		JuiceDatabase.setBoolPref(-1721031173, false);
		JuiceDatabase.setBoolPref(-1720457882, false);
		JuiceDatabase.setBoolPref(-44901766, false);
		JuiceDatabase.setBoolPref(-1396204220, false);
		JuiceDatabase.setBoolPref(-1720561428, false);
		JuiceDatabase.setBoolPref(1951030959, false);
		JuiceDatabase.setIntPref(459288099, Integer.valueOf(300000));
		JuiceDatabase.setBoolPref(-917615251, true);
		JuiceDatabase.setBoolPref(-2144565361, false);
		// An empty device list makes bluetoothReconnect false in loadSettings.
		JuiceDatabase.setStringArrayPref(825458763, new String[0]);
		JuiceDatabase.setBoolPref(-1840144704, false);
		// Indices into Main.timeoutOptions for the lock start, the lock delay and the home-network
		// delay; the keyguard delay, in seconds, is set to 0.
		JuiceDatabase.setIntPref(-2023505651, Integer.valueOf(1));
		JuiceDatabase.setIntPref(-2067105268, Integer.valueOf(4));
		JuiceDatabase.setIntPref(-2067224128, Integer.valueOf(6));
		JuiceDatabase.setIntPref(1951399943, Integer.valueOf(0));
		JuiceDatabase.setBoolPref(969435521, false);
		JuiceDatabase.setBoolPref(-1323101744, false);
		// Indices into Main.brightnessSteps for minimum, scale and maximum brightness.
		JuiceDatabase.setIntPref(-767243167, Integer.valueOf(3));
		JuiceDatabase.setIntPref(-767243177, Integer.valueOf(10));
		JuiceDatabase.setIntPref(-767243405, Integer.valueOf(17));
		// The light-sensor mode defaults to 3 only when key 914196854 is set; loadSettings also
		// forces it to 0 when that key is unset.
		JuiceDatabase.setIntPref(-905948230, Integer.valueOf(JuiceDatabase.getBool(914196854) ? 3 : 0));
		JuiceDatabase.setIntPref(1714760241, Integer.valueOf(0));
		JuiceDatabase.setBoolPref(1884314777, false);
		// The CPU level indices are written only when more than two speeds exist: low 0, mid
		// length/2, high length-1. With 5 speeds they are 0, 2 and 4. With two or fewer speeds the
		// old indices stay.
		int cpuSpeeds[] = JuiceDatabase.getIntArray(508035155);
		if(cpuSpeeds.length > 2)
		{
			JuiceDatabase.setIntPref(-422051992, Integer.valueOf(0));
			JuiceDatabase.setIntPref(-708343502, Integer.valueOf(cpuSpeeds.length / 2));
			JuiceDatabase.setIntPref(1354144662, Integer.valueOf(cpuSpeeds.length - 1));
		}
		resetScheduleControls();
		// Indices into Main.adaptiveDurations for the night start and end offsets.
		JuiceDatabase.setIntPref(-1293776236, Integer.valueOf(3));
		JuiceDatabase.setIntPref(865678221, Integer.valueOf(8));
		JuiceDatabase.setBoolPref(-794072214, false);
		JuiceDatabase.setBoolPref(707543215, false);
		JuiceDatabase.setBoolPref(1887734533, false);
		JuiceDatabase.setBoolPref(-906918291, false);
		JuiceDatabase.setBoolPref(308987479, false);
		JuiceDatabase.setBoolPref(-1104989822, false);
		// Peak window in half-hour slots: 20 is 10:00 and 30 is 15:00. It repeats every 300000 ms
		// with a 30000 ms timeout.
		JuiceDatabase.setIntPref(-1574631709, Integer.valueOf(20));
		JuiceDatabase.setIntPref(-694388836, Integer.valueOf(30));
		JuiceDatabase.setIntPref(-476668067, Integer.valueOf(300000));
		JuiceDatabase.setIntPref(765816691, Integer.valueOf(30000));
		resetPeakControls();
		JuiceDatabase.setBoolPref(-2018125645, false);
		JuiceDatabase.setBoolPref(113016190, false);
		JuiceDatabase.setBoolPref(113023094, false);
		JuiceDatabase.setBoolPref(113025480, false);
		JuiceDatabase.setBoolPref(113022707, false);
		JuiceDatabase.setBoolPref(113009551, false);
		// Weekend day flags, which loadSettings reads in Date.getDay order. Only the Sunday and
		// Saturday keys default to true.
		JuiceDatabase.setBoolPref(113021528, true);
		JuiceDatabase.setBoolPref(113022142, true);
		JuiceDatabase.setBoolPref(433384508, false);
		// Weekend set: schedule every 3600000 ms with a 120000 ms warmup, night from slot 4 to 16
		// (02:00 to 08:00), and peak from slot 24 to 32 (12:00 to 16:00).
		JuiceDatabase.setIntPref(432313239, Integer.valueOf(3600000));
		JuiceDatabase.setIntPref(1210780665, Integer.valueOf(120000));
		JuiceDatabase.setBoolPref(-1352784393, false);
		JuiceDatabase.setIntPref(789353624, Integer.valueOf(4));
		JuiceDatabase.setIntPref(403041937, Integer.valueOf(16));
		JuiceDatabase.setBoolPref(-1507756556, false);
		JuiceDatabase.setIntPref(963493845, Integer.valueOf(24));
		JuiceDatabase.setIntPref(-1102920434, Integer.valueOf(32));
		JuiceDatabase.setIntPref(-988442801, Integer.valueOf(1800000));
		JuiceDatabase.setIntPref(1164949825, Integer.valueOf(60000));
		// Battery trigger on at 15 percent. The AC charging trigger is on and USB is off.
		JuiceDatabase.setBoolPref(-342006636, true);
		JuiceDatabase.setIntPref(1130280190, Integer.valueOf(15));
		JuiceDatabase.setBoolPref(560506465, true);
		JuiceDatabase.setBoolPref(1745930235, false);
		JuiceDatabase.setBoolPref(-2043614039, false);
		JuiceDatabase.setBoolPref(-1892632235, true);
		JuiceDatabase.setBoolPref(204191638, false);
		resetScreenControls();
		// Traffic trigger on, checking 10 KB per 15000 ms interval over a 15000 ms window.
		JuiceDatabase.setBoolPref(-1111514460, true);
		JuiceDatabase.setIntPref(-1168983614, Integer.valueOf(15000));
		JuiceDatabase.setIntPref(367636238, Integer.valueOf(10));
		JuiceDatabase.setIntPref(856643717, Integer.valueOf(15000));
		resetAppsControls();
		JuiceDatabase.setBoolPref(1984913689, false);
		JuiceDatabase.setBoolPref(167992800, false);
		JuiceDatabase.setBoolPref(-1447047901, false);
		JuiceDatabase.setBoolPref(-237812630, false);
	}

	/**
	 * Clamps stored preferences to what App.level allows. applyProfile calls it last, so these
	 * writes override any profile choice. For level 2 or below it turns off brightness, lock, CPU
	 * check, Bluetooth, network mode and its location trigger, WiMAX location, the night airplane,
	 * silent, alarm and sync options, peak, and every weekend set.
	 */
	protected static final void refreshSettings()
	{
		if(App.level <= 2)
		{
			JuiceDatabase.setBoolPref(-1323101744, false);
			JuiceDatabase.setBoolPref(-1840144704, false);
			JuiceDatabase.setBoolPref(1884314777, false);
			JuiceDatabase.setBoolPref(1951030959, false);
			JuiceDatabase.setBoolPref(-794460488, false);
			JuiceDatabase.setBoolPref(-1447047901, false);
			JuiceDatabase.setBoolPref(1984913689, false);
			// The night offset indices are reset to 0 and 10, not to the baseline's 3 and 8.
			JuiceDatabase.setIntPref(-1293776236, Integer.valueOf(0));
			JuiceDatabase.setIntPref(865678221, Integer.valueOf(10));
			JuiceDatabase.setBoolPref(-794072214, false);
			JuiceDatabase.setBoolPref(-906918291, false);
			JuiceDatabase.setBoolPref(1887734533, false);
			JuiceDatabase.setBoolPref(707543215, false);
			JuiceDatabase.setBoolPref(-1104989822, false);
			JuiceDatabase.setBoolPref(-2018125645, false);
			JuiceDatabase.setBoolPref(433384508, false);
			JuiceDatabase.setBoolPref(-1352784393, false);
			JuiceDatabase.setBoolPref(-1507756556, false);
		}
		if(App.level == 1)
		{
			// At level 1, Wi-Fi control is turned off unless the phone-type key reads 0.
			if(JuiceDatabase.getInt(-1028037208) != 0)
				JuiceDatabase.setBoolPref(-1222792564, false);
			JuiceDatabase.setBoolPref(-1751917527, false);
			// Clamps the schedule interval to 900000–1800000 ms. For example, 600000 becomes
			// 900000 and 3600000 becomes 1800000.
			if(JuiceDatabase.getInt(-234689371) < 900000)
				JuiceDatabase.setIntPref(-234689371, Integer.valueOf(900000));
			else
			if(JuiceDatabase.getInt(-234689371) > 1800000)
				JuiceDatabase.setIntPref(-234689371, Integer.valueOf(1800000));
			// Level 1 also forces the battery percentage back to 15 and turns off the custom
			// profile and the Wi-Fi location trigger.
			JuiceDatabase.setIntPref(1130280190, Integer.valueOf(15));
			JuiceDatabase.setBoolPref(1928363151, false);
			JuiceDatabase.setBoolPref(888391148, false);
		}
	}

	/**
	 * Profile values 1, 2 and 3 get the baseline plus a shared override block. Value 4 gets only
	 * the baseline. Any other value writes nothing except what refreshSettings clamps, which
	 * always runs last.
	 */
	protected static void applyProfile()
	{
		int profile = JuiceDatabase.getInt(-309425751);
		// Read before applyAllDefaults overwrites this key with 15, so that profile 3 can write
		// the user's value back.
		int batteryLevel = JuiceDatabase.getInt(1130280190);
		if(profile != 1 && profile != 3 && profile != 2)
		{
			if(profile == 4)
				applyAllDefaults();
		} else
		{
			applyAllDefaults();
			applyAllDefaults();
			// Mobile control is on only when the data method key is above 0. Wi-Fi control is on
			// at level 2 or above, or when the phone-type key is 0.
			JuiceDatabase.setBoolPref(-460486569, JuiceDatabase.getInt(1443207723) > 0);
			JuiceDatabase.setBoolPref(-1222792564, App.level >= 2 || JuiceDatabase.getInt(-1028037208) == 0);
			JuiceDatabase.setBoolPref(1182979108, true);
			JuiceDatabase.setBoolPref(1055032588, false);
			JuiceDatabase.setBoolPref(888391148, false);
			// WiMAX control follows the stored 4G-available key.
			JuiceDatabase.setBoolPref(-1987107538, JuiceDatabase.getBool(1967672495));
			JuiceDatabase.setBoolPref(949104070, true);
			// Schedule every 900000 ms with a 30000 ms warmup. Night mode is on only at level 2 or
			// above, from slot 4 to slot 12 (02:00 to 06:00).
			JuiceDatabase.setIntPref(-234689371, Integer.valueOf(900000));
			JuiceDatabase.setIntPref(357980459, Integer.valueOf(30000));
			JuiceDatabase.setBoolPref(-1672335158, true);
			JuiceDatabase.setBoolPref(-1751917527, App.level >= 2);
			JuiceDatabase.setIntPref(-583127222, Integer.valueOf(4));
			JuiceDatabase.setIntPref(182619587, Integer.valueOf(12));
			JuiceDatabase.setBoolPref(1928363151, false);
			JuiceDatabase.setBoolPref(1338512366, false);
			// Notification style 2 is reduced to style 1; other styles are kept.
			if(JuiceDatabase.getInt(595233003) == 2)
				JuiceDatabase.setIntPref(595233003, Integer.valueOf(1));
			JuiceDatabase.setBoolPref(640507320, false);
			// The mobileDataForced key is true for profiles 2 and 3 and false for profile 1.
			JuiceDatabase.setBoolPref(1993035955, profile != 1);
		}
		// Profile 3 adds the withWifi link, screen-on-charging-only and battery triggers, a
		// 1800000 ms schedule with a 60000 ms warmup, a tighter traffic trigger and app triggers.
		if(profile == 3)
		{
			JuiceDatabase.setBoolPref(1055032588, true);
			JuiceDatabase.setBoolPref(204191638, true);
			JuiceDatabase.setBoolPref(-342006636, true);
			// Puts back the percentage read before the baseline reset it; at level 1,
			// refreshSettings still writes 15 afterwards.
			JuiceDatabase.setIntPref(1130280190, Integer.valueOf(batteryLevel));
			JuiceDatabase.setIntPref(-234689371, Integer.valueOf(1800000));
			JuiceDatabase.setIntPref(357980459, Integer.valueOf(60000));
			JuiceDatabase.setBoolPref(-1111514460, true);
			JuiceDatabase.setIntPref(-1168983614, Integer.valueOf(5000));
			JuiceDatabase.setIntPref(367636238, Integer.valueOf(1));
			JuiceDatabase.setBoolPref(1928363151, true);
		}
		// Profile 2 turns off the screen, battery, schedule, night, peak and weekend triggers. It
		// turns on Wi-Fi location, the 5000 ms / 1 KB traffic trigger, app triggers, the WiMAX
		// Wi-Fi trigger key and both sync keys.
		if(profile == 2)
		{
			JuiceDatabase.setBoolPref(1055032588, true);
			JuiceDatabase.setBoolPref(-1892632235, false);
			JuiceDatabase.setBoolPref(-342006636, false);
			JuiceDatabase.setBoolPref(-1672335158, false);
			JuiceDatabase.setBoolPref(-1751917527, false);
			JuiceDatabase.setBoolPref(-1104989822, false);
			JuiceDatabase.setBoolPref(-2018125645, false);
			JuiceDatabase.setBoolPref(888391148, true);
			JuiceDatabase.setBoolPref(-1111514460, true);
			JuiceDatabase.setIntPref(-1168983614, Integer.valueOf(5000));
			JuiceDatabase.setIntPref(367636238, Integer.valueOf(1));
			JuiceDatabase.setBoolPref(1928363151, true);
			JuiceDatabase.setBoolPref(505396873, true);
			JuiceDatabase.setBoolPref(-620864442, true);
			JuiceDatabase.setBoolPref(1817564813, true);
		}
		refreshSettings();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// With App.initialized false the service does nothing, and every field stays null.
		// handleCommand, onLowMemory and onDestroy check the same flag.
		if(!App.initialized)
			return;
		nowMs = System.currentTimeMillis();
		// 0x5265c00 is 86,400,000 ms, or 24 hours, so stats go out at most once a day. The
		// timestamp advances only when report() returns true, so a failed report is retried at the
		// next onCreate.
		if(JuiceDatabase.getLong(2032634997) + 0x5265c00L < nowMs)
		{
			Analytics analytics = new Analytics(this);
			if(Analytics.open())
			{
				if(JuiceDatabase.getBool(2129613866))
					Analytics.addTag("notrack");
				if(new StatsReporter(analytics).report())
					JuiceDatabase.setLongPref(2032634997, Long.valueOf(nowMs));
			}
			Analytics.close();
		}
		// Priority 1 equals Thread.MIN_PRIORITY.
		workerThread.setPriority(1);
		workerThread.start();
		JuiceDatabase.logDebug("JuiceDefender.Service", "Thread started");
		// Blocks the main thread in 500 ms steps until the worker has made its handler. There is
		// no timeout, so onCreate does not return until the handler exists.
		SystemClock.sleep(500L);
		for(; workerThread.handler == null; SystemClock.sleep(500L))
			JuiceDatabase.logWarning("JuiceDefender.Service", "Thread not ready yet!");

		// Built here rather than in the constructor because getString needs the attached Context.
		// The 21 entries in order are the status reasons the worker and notification display.
		reasonNames = (new String[] {
getString(R.string.disabled), getString(R.string.juicedefender), getString(R.string.schedule), getString(R.string.night), getString(R.string.battery), getString(R.string.peak), getString(R.string.screen), getString(R.string.apps), getString(R.string.disabling), getString(R.string.traffic), getString(R.string.autodisable), getString(R.string.thirdparty), getString(R.string.temporary), getString(R.string.waitwifi), 
getString(R.string.wifi), getString(R.string.location), getString(R.string.airplane), getString(R.string.forced), getString(R.string.user), getString(R.string.error), getString(R.string.initializing)
		});
		// getMobileDataEnabled is looked up by reflection; null tells other code the method is
		// unavailable.
		try
		{
			getMobileDataEnabledMethod = ConnectivityManager.class.getMethod("getMobileDataEnabled", new Class[0]);
		}
		catch(NoSuchMethodException nosuchmethodexception1)
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Running on old API (<5)");
			getMobileDataEnabledMethod = null;
		}
		// setRadio(int, boolean) is looked up the same way. On failure the field stays null, and
		// loadSettings treats that as tablet-only mode when tablet data is on.
		try
		{
			setRadioMethod = ConnectivityManager.class.getMethod("setRadio", new Class[] {
int.class, Boolean.TYPE
			});
		}
		catch(NoSuchMethodException nosuchmethodexception)
		{
			JuiceDatabase.logInfo("JuiceDefender.Service", "Radio control unavailable");
		}
		// onDestroy writes true to this key. Finding it false here means the previous instance
		// ended without onDestroy. It is cleared at once so the next start can detect the same
		// case.
		if(!JuiceDatabase.getBool(1962632095))
			JuiceDatabase.logWarning("JuiceDefender.Service", "JuiceDefender wasn't shut down properly!");
		JuiceDatabase.setBoolPref(1962632095, false);
		// Compares the stored phone type with TelephonyManager.PHONE_TYPE_CDMA. CDMA gets modes 5,
		// 4 and 8 for A, B and C; every other type gets 1, 0 and 9.
		int cdma = JuiceDatabase.getInt(-1028037208) != TelephonyManager.PHONE_TYPE_CDMA ? 0 : 1;
		int k;
		int i1;
		int j1;
		if(cdma != 0)
			k = 5;
		else
			k = 1;
		networkModeA = k;
		if(cdma != 0)
			i1 = 4;
		else
			i1 = 0;
		networkModeB = i1;
		if(cdma != 0)
			j1 = 8;
		else
			j1 = 9;
		networkModeC = j1;
		// These string names equal the Context service constants for notification, keyguard,
		// activity, alarm, wifi, phone and connectivity.
		notificationManager = (NotificationManager)getSystemService("notification");
		keyguardManager = (KeyguardManager)getSystemService("keyguard");
		keyguardSecure = JuiceDatabase.getBool(-1675210960);
		activityManager = (ActivityManager)getSystemService("activity");
		alarmManager = (AlarmManager)getSystemService("alarm");
		wifiManager = (WifiManager)getSystemService("wifi");
		telephonyManager = (TelephonyManager)getSystemService("phone");
		connectivityManager = (ConnectivityManager)getSystemService("connectivity");
		contentResolver = getContentResolver();
		trafficCounter = new TrafficCounter();
		// A watchdog intent that starts this service with SERVICE_CHECK. FLAG_UPDATE_CURRENT
		// returns the same PendingIntent for the same intent, so later cancel calls match the
		// alarm set here.
		serviceCheckIntent = PendingIntent.getService(this, 0, (new Intent(this, Service.class)).setAction("com.bravalia.juicedefender.action.SERVICE_CHECK"), PendingIntent.FLAG_UPDATE_CURRENT);
		serviceStarted = false;
		shuttingDown = false;
		Resources resources = getResources();
		networkColors = (new int[] {
resources.getColor(R.color.notification_nothing), resources.getColor(R.color.notification_off), resources.getColor(R.color.notification_on), resources.getColor(R.color.notification_on), resources.getColor(R.color.notification_off), resources.getColor(R.color.notification_error)
		});
	}

	/**
	 * Rebuilds every derived flag from preferences; only handleCommand calls it. Later flags
	 * depend on earlier ones (for example, screenMobile needs mobileControl), so reordering the
	 * statements changes results.
	 */
	private void loadSettings()
	{
		// Starts with the master key and an int check against 27; near the end it is narrowed
		// again by the control and trigger flags.
		keepAlive = JuiceDatabase.getBool(1836207775) && JuiceDatabase.getInt(789482427) == 27;
		notificationStyle = JuiceDatabase.getInt(595233003);
		iconTransparent = notificationStyle != 0 && JuiceDatabase.getBool(631621611);
		notificationQuickBox = JuiceDatabase.getBool(1338512366);
		mobileDataForced = JuiceDatabase.getBool(1993035955);
		lockEnabled = JuiceDatabase.getBool(640507320);
		dataMethod = JuiceDatabase.getInt(1443207723);
		// The add-on counts only when its stored version is at least 100 and its package is
		// installed; NameNotFoundException clears the flag.
		systemAddon = JuiceDatabase.getInt(1558608648) >= 100;
		try
		{
			getPackageManager().getPackageInfo("com.bravalia.juicedefender.system", 0);
		}
		catch(PackageManager.NameNotFoundException namenotfoundexception)
		{
			systemAddon = false;
		}
		long now = System.currentTimeMillis();
		lteEnabled = systemAddon && JuiceDatabase.getBool(2121030085);
		if(lteEnabled)
		{
			detectLte = false;
			detectNetworkMode = systemAddon && JuiceDatabase.getInt(640386441) == 0;
		} else
		{
			// 0xa4cb800 is 172,800,000 ms, or 48 hours. LTE detection stays on while a stored
			// timestamp is less than 48 hours old.
			detectLte = systemAddon && JuiceDatabase.getLong(-306832461) + 0xa4cb800L > now;
		}
		detectPhoneType = JuiceDatabase.getInt(-1028037208) == 4;
		fourGAvailable = JuiceDatabase.getBool(1967672495);
		// WiMAX counts only when both the pref and BluetoothState.hasWimax agree.
		if(fourGAvailable)
			fourGAvailable = BluetoothState.hasWimax(this);
		mobileControl = JuiceDatabase.getBool(-460486569) && dataMethod > 0;
		mobileWifiTrigger = mobileControl && JuiceDatabase.getBool(1147625202);
		tabletData = mobileControl && JuiceDatabase.getBool(-1485253367);
		// Tablet-only mode applies when tablet data is on and either setRadio is missing or its
		// pref is set. dataMethod then becomes 5, or 4 for tablet data alone. mobileControl was
		// decided earlier from the stored method and is not recomputed.
		tabletOnlyMode = tabletData && (setRadioMethod == null || JuiceDatabase.getBool(-1316501200));
		if(tabletOnlyMode)
			dataMethod = 5;
		else
		if(tabletData)
			dataMethod = 4;
		// Methods 1 and 2 need mobile interfaces. Without them dataMethod is set to 0 for this run
		// only; the stored value is untouched.
		if((dataMethod == 1 || dataMethod == 2) && !BluetoothState.hasMobileInterfaces(this) && !BluetoothState.hasMobileInterfaces(this))
		{
			JuiceDatabase.logError("JuiceDefender.Service", "Cannot find interfaces! Mobile data control won't work!");
			dataMethod = 0;
		}
		dataAutofix = JuiceDatabase.getBool(502798620) && mobileControl && !tabletData;
		wifiControl = JuiceDatabase.getBool(-1222792564);
		// A single withWifi key feeds dataAndWifiOn, wimaxWithWifi and ntWithWifi.
		boolean withWifi = JuiceDatabase.getBool(1055032588);
		dataAndWifiOn = mobileControl && wifiControl && withWifi;
		wifiAutoDisable = wifiControl && JuiceDatabase.getBool(1182979108);
		wifiForced = wifiControl && JuiceDatabase.getBool(-955771934);
		wimaxControl = fourGAvailable && JuiceDatabase.getBool(-1987107538);
		wimaxAutoDisable = wimaxControl && JuiceDatabase.getBool(949104070);
		wimaxWifiTrigger = wimaxControl && JuiceDatabase.getBool(505396873);
		wimaxWithWifi = wimaxControl && wifiControl && withWifi;
		networkModeControl = systemAddon && JuiceDatabase.getBool(-794460488);
		networkModeDataToggle = networkModeControl && JuiceDatabase.getBool(-2036633573);
		ntWithWifi = networkModeControl && wifiControl && withWifi;
		networkModeWifiTrigger = systemAddon && JuiceDatabase.getBool(-882161517);
		forcedTimeoutMs = JuiceDatabase.getInt(-1587143134);
		dataNetworkModeControl = JuiceDatabase.getBool(1532986526);
		netTimerOne = JuiceDatabase.getBool(1532986557);
		lteTimerEnabled = JuiceDatabase.getBool(1532986588);
		// dataMode is A when its timer key is set and B otherwise. lteMode is C only when the LTE
		// timer key and lteEnabled are both true. On a non-CDMA phone with both set, that gives 1
		// and 9.
		dataMode = dataNetworkModeControl ? networkModeA : networkModeB;
		lteMode = lteTimerEnabled && lteEnabled ? networkModeC : networkModeB;
		JuiceDatabase.logVerbose("JuiceDefender.Service", "Network mode control: " + workerThread.networkModeName(dataMode) + "/" + workerThread.networkModeName(lteMode));
		syncWithData = JuiceDatabase.getBool(1817564813);
		syncControl = JuiceDatabase.getBool(-620864442) || syncWithData;
		// initSyncAccounts runs before the account ids are read on the next line.
		if(syncControl)
			workerThread.initSyncAccounts();
		syncHasAccounts = syncControl && JuiceDatabase.getSyncAccountIds().length > 0;
		// Background-data control requires the add-on and sync control, and is off whenever sync
		// is tied to data.
		backgroundDataControl = systemAddon && JuiceDatabase.getBool(1261407986) && syncControl && !syncWithData;
		keepDataPref = JuiceDatabase.getBool(-1721031173);
		keepWifiPref = JuiceDatabase.getBool(-1720457882);
		keepNetworkModePref = JuiceDatabase.getBool(-44901766);
		keepWimaxPref = JuiceDatabase.getBool(-1396204220);
		keepSyncPref = JuiceDatabase.getBool(-1720561428);
		bluetoothControl = JuiceDatabase.getBool(1951030959);
		bluetoothOnCall = JuiceDatabase.getBool(-2144565361) && bluetoothControl;
		bluetoothOnCallActive = bluetoothOnCall && JuiceDatabase.getBool(1876176961) && bluetoothControl;
		// The on-call countdown is reset to 5 on every settings load.
		bluetoothOnCallCountdown = 5;
		bluetoothChargerMode = JuiceDatabase.getBool(-917615251) && bluetoothControl;
		bluetoothIdleMs = JuiceDatabase.getInt(459288099);
		bluetoothReconnectDelayMs = 15000L;
		bluetoothDevices = JuiceDatabase.getStringArray(825458763);
		bluetoothReconnect = bluetoothControl && bluetoothDevices.length > 0;
		if(bluetoothReconnect)
		{
			// Reconnect needs saved devices and BluetoothState.canForceReconnect. The delay then
			// grows with the device count: 2 devices give 5000 + 8000 × 3 = 29000 ms.
			bluetoothReconnect = BluetoothState.canForceReconnect(this);
			if(!bluetoothReconnect)
				JuiceDatabase.logWarning("JuiceDefender.Service", "Bluetooth force reconnect not available");
			else
				bluetoothReconnectDelayMs = 5000L + 8000L * (bluetoothDevices.length + 1);
		}
		cpuControl = JuiceDatabase.getBool(523657946);
		cpuCheckEnabled = cpuControl && JuiceDatabase.getBool(1884314777);
		if(cpuCheckEnabled)
		{
			// Precondition: the three stored indices must lie inside cpuSpeeds. applyAllDefaults
			// writes them only when more than two speeds exist.
			int cpuSpeeds[] = JuiceDatabase.getIntArray(508035155);
			cpuLevelHigh = cpuSpeeds[JuiceDatabase.getInt(1354144662)];
			cpuLevelMid = cpuSpeeds[JuiceDatabase.getInt(-708343502)];
			cpuLevelLow = cpuSpeeds[JuiceDatabase.getInt(-422051992)];
		}
		gpsControl = systemAddon && JuiceDatabase.getBool(1907607383);
		brightnessMode = JuiceDatabase.getBool(1423112657) && JuiceDatabase.getBool(-1323101744);
		brightnessDimmer = brightnessMode && JuiceDatabase.getBool(617177059);
		// The filter needs the dimmer, and the next line clears the dimmer when the filter is on,
		// so at most one of the two stays true.
		brightnessFilter = brightnessMode && brightnessDimmer && JuiceDatabase.getBool(674412297);
		brightnessDimmer = !brightnessFilter & brightnessDimmer;
		minBrightnessSetting = Main.brightnessSteps[JuiceDatabase.getInt(-767243167)];
		minBrightness = minBrightnessSetting;
		maxBrightness = Main.brightnessSteps[JuiceDatabase.getInt(-767243405)];
		// With a step value s, scale = (0.5 − s/100) × 4 + 1. For s = 50 it is 1.0 and for s = 25
		// it is 2.0. For s = 60 it is 0.6, which the next line turns into 0.8.
		brightnessScale = (0.5D - Main.brightnessSteps[JuiceDatabase.getInt(-767243177)] * 0.01D) * 4D + 1.0D;
		if(brightnessScale < 1.0D)
			brightnessScale = brightnessScale * 0.5D + 0.5D;
		sensorSamples = JuiceDatabase.getInt(525003825);
		// A stored 0 means 15 samples.
		if(sensorSamples == 0)
			sensorSamples = 15;
		lightSensorMode = JuiceDatabase.getInt(-905948230);
		if(!JuiceDatabase.getBool(914196854))
			lightSensorMode = 0;
		// Seeds the worker's raw, smoothed and average light levels with the last stored reading,
		// so smoothing starts from it.
		workerThread.lightLevel = JuiceDatabase.getInt(-196991954);
		workerThread.smoothedLevel = workerThread.lightLevel;
		workerThread.averageLevel = workerThread.lightLevel;
		int temperatureIndex = JuiceDatabase.getInt(1714760241);
		colorTemperature = brightnessMode && temperatureIndex > 0;
		tempThreshold = Main.temperatureLevels[temperatureIndex];
		lockControl = JuiceDatabase.getBool(-1840144704) && JuiceDatabase.getBool(-1675210960);
		timeoutStartMs = Main.timeoutOptions[JuiceDatabase.getInt(-2023505651)] * 1000;
		// Example: if the start option is 15 s and the delay option 60 s, then timeoutStartMs is
		// 15000 and lockDelay is 60000 − 15000 + 2000 = 47000 ms.
		lockDelay = Main.timeoutOptions[JuiceDatabase.getInt(-2067105268)] * 1000 - timeoutStartMs + 2000;
		keyguardDelayMs = JuiceDatabase.getInt(1951399943) * 1000;
		// The keyguard step is used only when its delay is shorter than lockDelay.
		lockScreenEnabled = lockControl && JuiceDatabase.getBool(1450549467) && keyguardDelayMs < lockDelay;
		homeNetworkEnabled = lockControl && JuiceDatabase.getBool(969435521);
		homeNetworkSsid = JuiceDatabase.getString(127547502);
		homeLockDelay = Main.timeoutOptions[JuiceDatabase.getInt(-2067224128)] * 1000 - timeoutStartMs + 3000;
		scheduleEnabled = JuiceDatabase.getBool(-1672335158);
		scheduleIntervalMs = JuiceDatabase.getInt(-234689371);
		scheduleWarmupMs = JuiceDatabase.getInt(357980459);
		scheduleMobile = mobileControl && JuiceDatabase.getBool(1162632897);
		scheduleWifi = wifiControl && JuiceDatabase.getBool(1163206188);
		scheduleWimax = wimaxControl && JuiceDatabase.getBool(-687059062);
		scheduleNetworkMode = networkModeControl && JuiceDatabase.getBool(902363584);
		scheduleSync = syncControl && JuiceDatabase.getBool(1163102642);
		// Times are stored in half-hour slots: slot 4 × 30 × 60000 = 7,200,000 ms, which is 02:00
		// after midnight is added.
		nightStartMs = JuiceDatabase.getInt(-583127222) * 30 * 60000;
		nightEndMs = JuiceDatabase.getInt(182619587) * 30 * 60000;
		nightMode = JuiceDatabase.getBool(-1751917527);
		// Uses the deprecated local-time Date methods. getDay returns 0 for Sunday, and midnight
		// is found by zeroing hours, minutes and seconds on a copy of now.
		Date date = new Date();
		long time = date.getTime();
		int day = date.getDay();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		long midnight = date.getTime();
		if(nightMode)
		{
			// Example, night 23:00–07:00 checked at 08:00: the end is before the start, so the
			// start moves back to yesterday 23:00. The end at 07:00 has passed, so both move ahead
			// one day, giving today 23:00 to tomorrow 07:00.
			nightStartMs += midnight;
			nightEndMs += midnight;
			if(nightEndMs < nightStartMs)
				nightStartMs -= 0x5265c00L;
			if(nightEndMs < time)
			{
				nightStartMs += 0x5265c00L;
				nightEndMs += 0x5265c00L;
			}
			// Equal start and end means no window. scheduleNightStart then sets no alarm.
			if(nightStartMs != nightEndMs)
			{
				JuiceDatabase.logDebug("JuiceDefender.Service", "Night start: " + DateUtils.formatDateTime(this, nightStartMs, 17));
				JuiceDatabase.logDebug("JuiceDefender.Service", "Night end: " + DateUtils.formatDateTime(this, nightEndMs, 17));
			}
		}
		// Both offsets are 0 when night mode is off; otherwise they are looked up in
		// Main.adaptiveDurations.
		nightStartOffset = !nightMode ? 0L : Main.adaptiveDurations[JuiceDatabase.getInt(-1293776236)];
		nightEndOffset = !nightMode ? 0L : Main.adaptiveDurations[JuiceDatabase.getInt(865678221)];
		nightSilent = nightMode && JuiceDatabase.getBool(-906918291);
		nightVibrate = nightMode && nightSilent && JuiceDatabase.getBool(308987479);
		nightAirplane = nightMode && JuiceDatabase.getBool(-794072214) && !tabletOnlyMode;
		// The alarm-aware and sync-off night options exist only below API 9.
		nightAlarmAware = !isApi9Plus && nightMode && JuiceDatabase.getBool(707543215);
		nightSyncOff = !isApi9Plus && nightMode && JuiceDatabase.getBool(1887734533);
		peakStartMs = JuiceDatabase.getInt(-1574631709) * 30 * 60000;
		peakEndMs = JuiceDatabase.getInt(-694388836) * 30 * 60000;
		peakRepeatMs = JuiceDatabase.getInt(-476668067);
		peakTimeoutMs = JuiceDatabase.getInt(765816691);
		peakMode = JuiceDatabase.getBool(-1104989822);
		// The peak window uses the same slot conversion and rolling as the night window.
		if(peakMode)
		{
			peakStartMs += midnight;
			peakEndMs += midnight;
			if(peakEndMs < peakStartMs)
				peakStartMs -= 0x5265c00L;
			if(peakEndMs < time)
			{
				peakStartMs += 0x5265c00L;
				peakEndMs += 0x5265c00L;
			}
			if(peakStartMs != peakEndMs)
			{
				JuiceDatabase.logDebug("JuiceDefender.Service", "Peak start: " + DateUtils.formatDateTime(this, peakStartMs, 17));
				JuiceDatabase.logDebug("JuiceDefender.Service", "Peak end: " + DateUtils.formatDateTime(this, peakEndMs, 17));
			}
		}
		peakMobile = mobileControl && JuiceDatabase.getBool(-51259127);
		peakWifi = wifiControl && JuiceDatabase.getBool(-50685836);
		peakWimax = wimaxControl && JuiceDatabase.getBool(-992232494);
		peakNetworkMode = networkModeControl && JuiceDatabase.getBool(-1711734264);
		peakSync = syncControl && JuiceDatabase.getBool(-50789382);
		// When the weekend key is set, today's weekday or weekend set is chosen and an alarm is
		// set for the next day the choice changes.
		if(JuiceDatabase.getBool(-2018125645))
		{
			// Indexed by Date.getDay, so index 0 is Sunday.
			boolean weekendDays[] = {
JuiceDatabase.getBool(113022142), JuiceDatabase.getBool(113016190), JuiceDatabase.getBool(113023094), JuiceDatabase.getBool(113025480), JuiceDatabase.getBool(113022707), JuiceDatabase.getBool(113009551), JuiceDatabase.getBool(113021528)
			};
			boolean isWeekend = weekendDays[day];
			// DateUtils.getDayOfWeekString takes Calendar numbering, where Sunday is 1, hence day
			// + 1. 10 is DateUtils.LENGTH_LONG.
			JuiceDatabase.logDebug("JuiceDefender.Service", (new StringBuilder("Today is ")).append(DateUtils.getDayOfWeekString(day + 1, 10)).append(isWeekend ? ", weekend schedule" : "").toString());
			// On a weekend day, schedule, night and peak timing are replaced by the weekend keys.
			// The per-control switches such as peakMobile keep their weekday values.
			if(isWeekend)
			{
				scheduleEnabled = JuiceDatabase.getBool(433384508);
				scheduleIntervalMs = JuiceDatabase.getInt(432313239);
				scheduleWarmupMs = JuiceDatabase.getInt(1210780665);
				nightStartMs = JuiceDatabase.getInt(789353624) * 30 * 60000;
				nightEndMs = JuiceDatabase.getInt(403041937) * 30 * 60000;
				nightMode = JuiceDatabase.getBool(-1352784393);
				if(nightMode)
				{
					nightStartMs += midnight;
					nightEndMs += midnight;
					if(nightEndMs < nightStartMs)
						nightStartMs -= 0x5265c00L;
					if(nightEndMs < time)
					{
						nightStartMs += 0x5265c00L;
						nightEndMs += 0x5265c00L;
					}
					if(nightStartMs != nightEndMs)
					{
						JuiceDatabase.logDebug("JuiceDefender.Service", "Night start: " + DateUtils.formatDateTime(this, nightStartMs, 17));
						JuiceDatabase.logDebug("JuiceDefender.Service", "Night end: " + DateUtils.formatDateTime(this, nightEndMs, 17));
					}
				}
				nightStartOffset = !nightMode ? 0L : Main.adaptiveDurations[JuiceDatabase.getInt(-1293776236)];
				nightEndOffset = !nightMode ? 0L : Main.adaptiveDurations[JuiceDatabase.getInt(865678221)];
				nightSilent = nightMode && JuiceDatabase.getBool(-906918291);
				nightVibrate = nightMode && nightSilent && JuiceDatabase.getBool(308987479);
				nightAirplane = nightMode && JuiceDatabase.getBool(-794072214) && !tabletOnlyMode;
				nightAlarmAware = !isApi9Plus && nightMode && JuiceDatabase.getBool(707543215);
				nightSyncOff = !isApi9Plus && nightMode && JuiceDatabase.getBool(1887734533);
				peakStartMs = JuiceDatabase.getInt(963493845) * 30 * 60000;
				peakEndMs = JuiceDatabase.getInt(-1102920434) * 30 * 60000;
				peakRepeatMs = JuiceDatabase.getInt(-988442801);
				peakTimeoutMs = JuiceDatabase.getInt(1164949825);
				peakMode = JuiceDatabase.getBool(-1507756556);
				if(peakMode)
				{
					peakStartMs += midnight;
					peakEndMs = midnight + peakEndMs;
					if(peakEndMs < peakStartMs)
						peakStartMs -= 0x5265c00L;
					if(peakEndMs < time)
					{
						peakStartMs += 0x5265c00L;
						peakEndMs += 0x5265c00L;
					}
					if(peakStartMs != peakEndMs)
					{
						JuiceDatabase.logDebug("JuiceDefender.Service", "Peak start: " + DateUtils.formatDateTime(this, peakStartMs, 17));
						JuiceDatabase.logDebug("JuiceDefender.Service", "Peak end: " + DateUtils.formatDateTime(this, peakEndMs, 17));
					}
				}
			}
			// find the next day whose weekend flag differs from today's
			int nextDay = day;
			int changeDay;
			// Scans forward from today for the first day whose flag differs. Friday (5) with a
			// Saturday/Sunday weekend stops at 6. When all seven days match, changeDay becomes
			// today.
			while(true)
			{
				if(nextDay >= day + 7)
				{
					changeDay = day;
					break;
				}
				if(weekendDays[nextDay % 7] != isWeekend)
				{
					changeDay = nextDay % 7;
					break;
				}
				nextDay++;
			}
			// Adding 7 keeps the subtraction non-negative. Friday: (13 − 5) % 7 = 1. A result of
			// 0, meaning no change in the week, becomes 7.
			changeDay += 7;
			int daysAhead = (changeDay - day) % 7;
			if(daysAhead == 0)
				daysAhead = 7;
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			// The alarm fires at midnight that many days ahead and restarts the service with
			// SERVICE_WEEKEND, so handleCommand reloads the settings.
			long changeTime = date.getTime() + 0x5265c00L * daysAhead;
			alarmManager.set(AlarmManager.RTC, changeTime, PendingIntent.getService(getApplicationContext(), 0, (new Intent(getApplicationContext(), Service.class)).setAction("com.bravalia.juicedefender.action.SERVICE_WEEKEND"), PendingIntent.FLAG_UPDATE_CURRENT));
			JuiceDatabase.logInfo("JuiceDefender.Service", "Next weekend schedule change in " + DateUtils.formatElapsedTime((changeTime - time) / 1000L));
		}
		wifiLocationEnabled = JuiceDatabase.getBool(888391148) && wifiControl;
		wimaxLocationEnabled = JuiceDatabase.getBool(1984913689) && wimaxControl;
		// Training counts as active only while its stored end time is in the future. Otherwise the
		// stored flag is cleared so it does not linger.
		wimaxTrainingActive = wimaxLocationEnabled && JuiceDatabase.getBool(167992800) && JuiceDatabase.getLong(1036705531) > time;
		if(!wimaxTrainingActive)
			JuiceDatabase.setBoolPref(167992800, false);
		networkModeLocationEnabled = networkModeControl && JuiceDatabase.getBool(-1447047901);
		networkModeTrainingActive = networkModeLocationEnabled && JuiceDatabase.getBool(-237812630) && JuiceDatabase.getLong(2020078641) > time;
		if(!networkModeTrainingActive)
			JuiceDatabase.setBoolPref(-237812630, false);
		batteryMode = JuiceDatabase.getBool(-342006636);
		batteryPercent = JuiceDatabase.getInt(1130280190);
		acCharging = JuiceDatabase.getBool(560506465);
		usbCharging = JuiceDatabase.getBool(1745930235);
		// chargerMode needs at least one charger trigger plus its own key.
		chargerMode = (acCharging || usbCharging) && JuiceDatabase.getBool(-2043614039);
		trafficControl = JuiceDatabase.getBool(-1111514460);
		trafficIntervalMs = JuiceDatabase.getInt(-1168983614);
		trafficKb = JuiceDatabase.getInt(367636238);
		trafficWindowMs = JuiceDatabase.getInt(856643717);
		screenControl = JuiceDatabase.getBool(-1892632235);
		screenUnlock = screenControl && JuiceDatabase.getBool(-1404336376);
		// Screen-on-charging-only also needs the battery trigger.
		screenChargingOnly = screenControl && batteryMode && JuiceDatabase.getBool(204191638);
		screenMobile = mobileControl && JuiceDatabase.getBool(-416900586);
		screenWifi = wifiControl && JuiceDatabase.getBool(-416327295);
		screenWimax = wimaxControl && JuiceDatabase.getBool(-411608033);
		screenNetworkMode = networkModeControl && JuiceDatabase.getBool(-905858091);
		screenSync = syncControl && JuiceDatabase.getBool(-416430841);
		customProfileEnabled = JuiceDatabase.getBool(1928363151);
		// These five fields are reassigned only when the custom profile is on.
		if(customProfileEnabled)
		{
			dataCustomOn = mobileControl && JuiceDatabase.getBool(1185820956);
			appsWifi = wifiControl && JuiceDatabase.getBool(1186394247);
			appsNetworkMode = networkModeControl && JuiceDatabase.getBool(1711251803);
			appsWimax = wimaxControl && JuiceDatabase.getBool(-1411056475);
			appsSync = syncControl && JuiceDatabase.getBool(1186290701);
		}
		// App lists are loaded for app triggers and also when sync accounts exist.
		if(customProfileEnabled || syncHasAccounts)
			workerThread.loadApps();
		mmsReceiverEnabled = true;
		// Third-party enable and disable requests are string lists. The tag is the last element,
		// and when both lists are non-empty the disabled one wins.
		String disabledStates[] = JuiceDatabase.getStringArray(1543591513);
		String enabledStates[] = JuiceDatabase.getStringArray(-1702478442);
		thirdPartyEnabled = enabledStates.length > 0;
		thirdPartyDisabled = disabledStates.length > 0;
		if(thirdPartyEnabled)
			thirdPartyTag = enabledStates[enabledStates.length - 1];
		if(thirdPartyDisabled)
			thirdPartyTag = disabledStates[disabledStates.length - 1];
		// stay enabled only with at least one controlled connection and at least one trigger
		keepAlive = (mobileControl || wifiControl || wimaxControl || networkModeControl || syncControl || syncWithData || wifiLocationEnabled || wimaxLocationEnabled || lockControl || cpuCheckEnabled) & keepAlive;
		keepAlive = (batteryMode || nightMode || scheduleEnabled || screenControl || acCharging || usbCharging || peakMode || customProfileEnabled) & keepAlive;
		networkModeSwitching = false;
		savingsRatio = JuiceDatabase.getInt(109757599);
	}

	private void releaseResources()
	{
		// The worker's started flag is cleared before anything is torn down.
		workerThread.started = false;
		// Registering with an empty filter guarantees the receiver is registered, so the
		// unregister call never hits Context.unregisterReceiver's IllegalArgumentException for an
		// unregistered receiver.
		getApplicationContext().registerReceiver(mainReceiver, new IntentFilter());
		getApplicationContext().unregisterReceiver(mainReceiver);
		if(dataStateListener != null)
		{
			// listen with 0 (LISTEN_NONE) stops updates to that listener.
			telephonyManager.listen(dataStateListener, 0);
			dataStateListener = null;
		}
		if(callStateListener != null)
		{
			telephonyManager.listen(callStateListener, 0);
			callStateListener = null;
		}
		if(cellLocationListener != null)
		{
			telephonyManager.listen(cellLocationListener, 0);
			cellLocationListener = null;
		}
		if(locationListener != null)
		{
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
		// The apps-callback registration is tracked in a pref, so a later run can undo one made by
		// an earlier run.
		if(JuiceDatabase.getBool(-12900403))
		{
			if(appsListener != null)
				BluetoothState.unregisterAppsCallback(appsListener);
			JuiceDatabase.setBoolPref(-12900403, false);
			appsLoaded = false;
		}
		// The keyguard is re-enabled before the lock reference is dropped.
		if(keyguardLock != null)
			keyguardLock.reenableKeyguard();
		if(keyguardSecure)
			keyguardManager.exitKeyguardSecurely(null);
		keyguardLock = null;
		locationManager = null;
		appsListener = null;
		lockIntent = null;
		sunCycleIntent = null;
		nightStopIntent = null;
		nightStartIntent = null;
		wimaxAutoDisableClearIntent = null;
		wimaxAutoDisableIntent = null;
		wifiAutoDisableClearIntent = null;
		wifiAutoDisableIntent = null;
		ntTimeoutIntent = null;
		delayedDisableIntent = null;
		keyguardTimeoutIntent = null;
		lockTimeoutIntent = null;
		batteryCheckIntent = null;
		ntClearIntent = null;
		wimaxClearIntent = null;
		wifiClearIntent = null;
		dataClearIntent = null;
		notificationIntents = null;
		// Removes every notification this app posted.
		notificationManager.cancelAll();
		notification = null;
		// The dimmer is hidden through the worker before the overlay views are removed below.
		workerThread.setDimmerVisible(false);
		bluetoothAdapter = null;
		bluetoothAutoIntent = null;
		bluetoothCallIntent = null;
		if(sensorManager != null && lightListener != null)
			sensorManager.unregisterListener(lightListener);
		sensorManager = null;
		lightListener = null;
		lightSensor = null;
		// WindowManager.removeView throws IllegalArgumentException for a view that is not
		// attached. That exception is swallowed so teardown continues.
		if(windowManager != null)
		{
			if(dimmerView != null)
				try
				{
					windowManager.removeView(dimmerView);
				}
				catch(IllegalArgumentException illegalargumentexception1) { }
			if(colorView != null)
				try
				{
					windowManager.removeView(colorView);
				}
				catch(IllegalArgumentException illegalargumentexception) { }
		}
		colorView = null;
		dimmerView = null;
		overlayParams = null;
		windowManager = null;
	}

	/**
	 * PendingIntents compare by action, so these cancel the start and stop alarms whichever call
	 * created them. The start alarm fires at the later of nowMs + 15 s and peakStartMs; if today's
	 * start has already passed, it fires 15 s after nowMs. RTC_WAKEUP wakes the device, unlike
	 * scheduleNightStart.
	 */
	final void schedulePeakStart(boolean enabled)
	{
		Intent start = new Intent("com.bravalia.juicedefender.action.PEAK_START");
		Intent stop = new Intent("com.bravalia.juicedefender.action.PEAK_STOP");
		PendingIntent startIntent = PendingIntent.getBroadcast(this, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(startIntent);
		alarmManager.cancel(stopIntent);
		if(enabled && peakStartMs != peakEndMs)
			alarmManager.set(AlarmManager.RTC_WAKEUP, Math.max(nowMs + 15000L, peakStartMs), startIntent);
	}

	/**
	 * Cancels any pending stop, then asks the worker to apply disabled states with reason 5, the
	 * peak label in reasonNames. Disabled or a zero repeat removes the repeating start alarm; a
	 * zero repeat means the peak state simply stays on.
	 */
	final void schedulePeakRepeat(boolean enabled)
	{
		Intent stop = new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP");
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent start = new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START");
		PendingIntent startIntent = PendingIntent.getBroadcast(this, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
		workerThread.applyDisabledStates(true, true, true, true, true, 5, 0, null);
		if(!enabled)
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Disabling peak schedule");
			alarmManager.cancel(startIntent);
		} else
		if(peakRepeatMs == 0L)
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Peak schedule always on");
			alarmManager.cancel(startIntent);
		} else
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Registering peak schedule");
			// The first run is 30 s after nowMs, then inexact repeats every peakRepeatMs.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nowMs + 30000L, peakRepeatMs, startIntent);
		}
	}

	/**
	 * Uses the night PendingIntents built in handleCommand, which exist only when night mode is
	 * on. RTC alarms do not wake a sleeping device.
	 */
	final void scheduleNightStart(boolean enabled)
	{
		alarmManager.cancel(nightStartIntent);
		alarmManager.cancel(nightStopIntent);
		if(enabled && nightStartMs != nightEndMs)
			alarmManager.set(AlarmManager.RTC, Math.max(nowMs + 15000L, nightStartMs), nightStartIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleCommand(intent);
		// START_STICKY lets the system recreate the service and call this again with a null
		// intent, which handleCommand replaces.
		return START_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Start entry used by platforms older than onStartCommand.
		handleCommand(intent);
	}

	/**
	 * Runs on every start: reload, tear down, then either shut down or rebuild. Because of the
	 * teardown, repeated starts do not stack receivers or listeners.
	 */
	private void handleCommand(Intent intent)
	{
		boolean byUser = false;
		// A null intent is replaced by one with no action, so the start is logged as coming from
		// the OS.
		if(intent == null)
		{
			JuiceDatabase.logWarning("JuiceDefender.Service", "The service was killed by the system! Restarting now.");
			intent = new Intent(this, Service.class);
		}
		if(!App.initialized)
			return;
		App.init(getApplicationContext(), false);
		App.onServiceStart();
		String action = intent.getAction();
		// When already running, a watchdog start is a no-op.
		if(serviceStarted && "com.bravalia.juicedefender.action.SERVICE_CHECK".equals(action))
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Service check successful, no action needed");
			return;
		}
		workerThread.started = false;
		serviceStarted = true;
		loadSettings();
		nowMs = System.currentTimeMillis();
		// A user start counts only when its "time" extra is less than 20 s old. An older
		// SERVICE_USER intent, such as a redelivered one, is logged as an OS start.
		if("com.bravalia.juicedefender.action.SERVICE_USER".equals(action) && intent.getLongExtra("time", 0L) > nowMs - 20000L)
			byUser = true;
		if(byUser)
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Service (re)started by user");
			JuiceDatabase.setBoolPref(-1715858201, false);
		} else
		if("com.bravalia.juicedefender.action.SERVICE_WEEKEND".equals(action))
			JuiceDatabase.logInfo("JuiceDefender.Service", "Service (re)started by JuiceDefender (weekend)");
		else
			JuiceDatabase.logWarning("JuiceDefender.Service", "Service (re)started by OS!");
		stopForeground(true);
		releaseResources();
		// Closes every stat interval (passing false) at nowMs before the new run begins.
		JuiceDatabase.recordStatEvent(JuiceDatabase.stat4g, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.stat3g, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statCharging, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statCpu, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statData, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statScreen, false, nowMs);
		JuiceDatabase.recordStatEvent(JuiceDatabase.statWifi, false, nowMs);
		// Disabled path: cancels the watchdog, writes status prefs, has the worker apply its
		// settings, stops the worker's looper, refreshes widgets and stops the service.
		if(!keepAlive)
		{
			alarmManager.cancel(serviceCheckIntent);
			JuiceDatabase.logInfo("JuiceDefender.Service", "JuiceDefender disabled, restoring previous state");
			JuiceDatabase.setIntPref(113125744, Integer.valueOf(keepAlive ? 0 : 1));
			JuiceDatabase.setStringPref(-793663918, "JD disabled");
			JuiceDatabase.setIntPref(112975009, Integer.valueOf(0));
			JuiceDatabase.setIntPref(113548300, Integer.valueOf(0));
			JuiceDatabase.setIntPref(116074, Integer.valueOf(0));
			JuiceDatabase.setIntPref(1498447776, Integer.valueOf(0));
			JuiceDatabase.setIntPref(117513, Integer.valueOf(0));
			// Third-party status codes: 1 with the tag for a disable request, 2 for an enable
			// request, otherwise 0 with "JD disabled".
			if(thirdPartyDisabled)
			{
				JuiceDatabase.setStringPref(-793663918, thirdPartyTag);
				JuiceDatabase.setIntPref(112975009, Integer.valueOf(1));
			} else
			if(thirdPartyEnabled)
			{
				JuiceDatabase.setStringPref(-793663918, thirdPartyTag);
				JuiceDatabase.setIntPref(112975009, Integer.valueOf(2));
			}
			workerThread.clearMessages();
			// applySettings runs before the worker's looper is quit.
			workerThread.applySettings(true);
			workerThread.handler.getLooper().quit();
			sendBroadcast(widgetUpdateIntent);
			sendBroadcast(dataWidgetIntent);
			sendBroadcast(ntWidgetIntent);
			stopForeground(true);
			stopSelf();
			return;
		}
		// The filter starts with screen, connectivity and delayed-disable actions; each enabled
		// feature then adds its own actions and PendingIntents.
		delayedDisableIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.DELAYED_DISABLE")), PendingIntent.FLAG_UPDATE_CURRENT);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("android.intent.action.SCREEN_ON");
		intentfilter.addAction("android.intent.action.USER_PRESENT");
		intentfilter.addAction("android.intent.action.SCREEN_OFF");
		intentfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentfilter.addAction("com.bravalia.juicedefender.action.DELAYED_DISABLE");
		// The launcher activity is chosen by App.level: 3 or more, exactly 2, or anything else.
		PendingIntent settingsIntent = PendingIntent.getActivity(this, 0, (new Intent(this, App.level >= 3 ? LauncherUltimate.class : App.level == 2 ? LauncherPlus.class : Launcher.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent quickBoxIntent = PendingIntent.getActivity(this, 0, (new Intent(this, QuickBox.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		// A Notification exists only for a non-zero style, and the style 1 and 2 branches further
		// down rely on it.
		if(notificationStyle != 0)
		{
			notification = new Notification();
			notification.icon = !iconTransparent ? R.drawable.status_icon : R.drawable.transparent;
			// A transparent icon gets an extreme timestamp instead of now: Long.MAX_VALUE below
			// API 9, and Long.MIN_VALUE + 1 from API 9.
			notification.when = !iconTransparent ? nowMs : !isApi9Plus ? 0x7fffffffffffffffL : 0x8000000000000001L;
			notification.iconLevel = 0;
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
			Intent enable = new Intent("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE");
			Intent disable = new Intent("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE");
			Intent clear = new Intent("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR");
			PendingIntent enableIntent = PendingIntent.getBroadcast(this, 0, enable, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent disableIntent = PendingIntent.getBroadcast(this, 0, disable, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent clearIntent = PendingIntent.getBroadcast(this, 0, clear, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationIntents = (new PendingIntent[] {
clearIntent, clearIntent, enableIntent, disableIntent, settingsIntent, quickBoxIntent
			});
			intentfilter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_ENABLE");
			intentfilter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_DISABLE");
			intentfilter.addAction("com.bravalia.juicedefender.action.NOTIFICATION_CLEAR");
		}
		if(mobileControl)
		{
			dataClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.DATA_CLEAR_USER_ENABLED")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.DATA_CLEAR_USER_ENABLED");
		}
		if(wifiControl || wifiLocationEnabled)
		{
			intentfilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			wifiClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIFI_CLEAR_USER_ENABLED")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.WIFI_CLEAR_USER_ENABLED");
			if(wifiAutoDisable || wifiLocationEnabled)
			{
				wifiAutoDisableIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIFI_AUTODISABLE")), PendingIntent.FLAG_UPDATE_CURRENT);
				intentfilter.addAction("com.bravalia.juicedefender.action.WIFI_AUTODISABLE");
			}
			// With the location trigger, a LocationManager and listener are created; otherwise the
			// autodisable-clear action is registered instead.
			if(wifiLocationEnabled)
			{
				locationManager = (LocationManager)getSystemService("location");
				locationListener = new ServiceLocationListener(this);
			} else
			{
				wifiAutoDisableClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR")), PendingIntent.FLAG_UPDATE_CURRENT);
				intentfilter.addAction("com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR");
			}
		}
		if(lockControl)
		{
			intentfilter.addAction("com.bravalia.juicedefender.action.LOCK_TIMEOUT");
			lockTimeoutIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.LOCK_TIMEOUT")), PendingIntent.FLAG_UPDATE_CURRENT);
			keyguardLock = keyguardManager.newKeyguardLock("JuiceDefender");
			if(lockScreenEnabled)
			{
				intentfilter.addAction("com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT");
				intentfilter.addAction("com.bravalia.action.KEYGUARD_DISMISSED");
				keyguardTimeoutIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT")), PendingIntent.FLAG_UPDATE_CURRENT);
				// The intent for the Lock activity, prepared only when the keyguard step is
				// enabled.
				lockIntent = (new Intent(this, Lock.class)).setFlags(0x10a00000);
			}
		}
		if(networkModeControl)
		{
			ntTimeoutIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.NT_TIMEOUT")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.system.action.NT_CHECKED");
			intentfilter.addAction("com.bravalia.juicedefender.system.action.NT_SWITCHED");
			intentfilter.addAction("com.bravalia.juicedefender.action.NT_TIMEOUT");
			ntClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.NT_CLEAR_USER_ENABLED")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.NT_CLEAR_USER_ENABLED");
		}
		if(wimaxControl)
		{
			intentfilter.addAction("com.htc.net.wimax.WIMAX_ENABLED_CHANGED");
			wimaxClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIMAX_CLEAR_USER_ENABLED")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.WIMAX_CLEAR_USER_ENABLED");
			if(wimaxAutoDisable || wimaxLocationEnabled)
			{
				wimaxAutoDisableIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE")), PendingIntent.FLAG_UPDATE_CURRENT);
				wimaxAutoDisableClearIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR")), PendingIntent.FLAG_UPDATE_CURRENT);
				intentfilter.addAction("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE");
				intentfilter.addAction("com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR");
			}
		}
		if(syncControl)
			intentfilter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
		if(backgroundDataControl)
			intentfilter.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
		intentfilter.addAction("android.intent.action.AIRPLANE_MODE");
		// A cell-location listener is needed while Wi-Fi locations are still untrained, or for
		// WiMAX or network-mode location.
		if(wifiLocationEnabled && !JuiceDatabase.allLocationsTrained() || wimaxLocationEnabled || networkModeLocationEnabled)
			cellLocationListener = new ServiceCellLocationListener(this);
		if(bluetoothControl)
		{
			bluetoothCallIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE_CALL")), PendingIntent.FLAG_UPDATE_CURRENT);
			bluetoothAutoIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE")), PendingIntent.FLAG_UPDATE_CURRENT);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			intentfilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			intentfilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
			intentfilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			intentfilter.addAction("com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE");
			if(bluetoothReconnect)
				intentfilter.addAction("com.bravalia.juicedefender.action.BLUETOOTH_CONNECT");
			if(bluetoothOnCall)
			{
				intentfilter.addAction("com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE_CALL");
				intentfilter.addAction("com.bravalia.juicedefender.action.BLUETOOTH_ON_CALL_CHANGE");
			}
		}
		// 32 is PhoneStateListener.LISTEN_CALL_STATE, used by Bluetooth on-call, lock control and
		// network mode.
		if(bluetoothControl && bluetoothOnCall || lockControl || networkModeControl)
		{
			callStateListener = new ServiceCallStateListener(this);
			telephonyManager.listen(callStateListener, 32);
		}
		// The sun-cycle alarm is needed for colour temperature, or for brightness without the
		// light sensor or with a negative minimum step.
		if(colorTemperature || brightnessMode && (lightSensorMode == 0 || minBrightnessSetting < 0))
		{
			sunCycleIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.SET_TEMPERATURE")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.SET_TEMPERATURE");
		}
		// InstallerFix is enabled (1) only with brightness mode and disabled (2) otherwise. The
		// final 1 is DONT_KILL_APP.
		getPackageManager().setComponentEnabledSetting(new ComponentName(this, InstallerFix.class), !brightnessMode ? 2 : 1, 1);
		if(brightnessMode)
		{
			intentfilter.addAction("com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS");
			intentfilter.addAction("com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS");
			windowManager = (WindowManager)getSystemService("window");
			if(lightSensorMode > 0)
			{
				sensorManager = (SensorManager)getSystemService("sensor");
				// Type 5 is Sensor.TYPE_LIGHT; getDefaultSensor returns null on devices without
				// one.
				lightSensor = sensorManager.getDefaultSensor(5);
			}
		}
		if(scheduleEnabled)
		{
			intentfilter.addAction("com.bravalia.juicedefender.action.SCHEDULE_START");
			intentfilter.addAction("com.bravalia.juicedefender.action.SCHEDULE_STOP");
			scheduleStartIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.SCHEDULE_START")), PendingIntent.FLAG_UPDATE_CURRENT);
			scheduleEndIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP")), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if(batteryMode)
		{
			batteryCheckIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.CHECK_BATTERY")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.CHECK_BATTERY");
		}
		// Power-connect broadcasts serve the battery trigger, the charger triggers and Bluetooth
		// charger mode.
		if(batteryMode || acCharging || usbCharging || bluetoothChargerMode)
		{
			intentfilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
			intentfilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
		}
		if(nightMode)
		{
			nightStartIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.NIGHT_START")), PendingIntent.FLAG_UPDATE_CURRENT);
			nightStopIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.NIGHT_STOP")), PendingIntent.FLAG_UPDATE_CURRENT);
			intentfilter.addAction("com.bravalia.juicedefender.action.NIGHT_START");
			intentfilter.addAction("com.bravalia.juicedefender.action.NIGHT_START_FORCED");
			intentfilter.addAction("com.bravalia.juicedefender.action.NIGHT_STOP");
			nightStartForcedIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.NIGHT_START_FORCED")), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if(peakMode)
		{
			intentfilter.addAction("com.bravalia.juicedefender.action.PEAK_START");
			intentfilter.addAction("com.bravalia.juicedefender.action.PEAK_STOP");
			peakStartIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.PEAK_START")), PendingIntent.FLAG_UPDATE_CURRENT);
			peakEndIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.PEAK_STOP")), PendingIntent.FLAG_UPDATE_CURRENT);
			if(peakRepeatMs > 0L)
			{
				intentfilter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START");
				intentfilter.addAction("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP");
				peakScheduleStartIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_START")), PendingIntent.FLAG_UPDATE_CURRENT);
				peakScheduleEndIntent = PendingIntent.getBroadcast(this, 0, (new Intent("com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP")), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		if(mobileControl || networkModeControl || wimaxControl)
			intentfilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
		if(mobileControl && mmsReceiverEnabled)
			intentfilter.addAction("com.bravalia.juicedefender.action.MMS_RECEIVER");
		intentfilter.addAction("android.intent.action.ACTION_SHUTDOWN");
		intentfilter.addAction("com.bravalia.juicedefender.action.CHECK_3RDPARTY");
		// 64 is LISTEN_DATA_CONNECTION_STATE. Mobile control uses it only from API 8; network-mode
		// control always uses it.
		if(mobileControl && isApi8Plus || networkModeControl)
		{
			dataStateListener = new ServiceDataStateListener(this);
			telephonyManager.listen(dataStateListener, 64);
		}
		if(customProfileEnabled)
		{
			appsListener = new ServiceRetryTask(this);
			// The registration result is stored in a pref that releaseResources checks on a later
			// run.
			appsLoaded = BluetoothState.registerAppsCallback(appsListener);
			JuiceDatabase.setBoolPref(-12900403, appsLoaded);
			if(interactiveApps)
				intentfilter.addAction("com.bravalia.juicedefender.action.LOAD_APPS");
		}
		// Registered only after every action has been added, and on the application context,
		// matching releaseResources.
		getApplicationContext().registerReceiver(mainReceiver, intentfilter);
		// Style 2 uses the custom layout in foreground notification 8941, and style 1 a standard
		// one as 8942. Style 0 has no foreground notification and relies on a 15-minute inexact
		// watchdog alarm instead.
		if(notificationStyle == 2)
		{
			notificationView = new RemoteViews(getPackageName(), R.layout.notification);
			notification.contentView = notificationView;
			// A tap opens QuickBox (index 5) or the launcher (index 4), and the action text uses
			// the same index.
			notification.contentIntent = notificationIntents[notificationQuickBox ? 5 : 4];
			notificationView.setInt(R.id.notifaction, "setText", notificationTextIds[notificationQuickBox ? 5 : 4]);
			notificationView.setViewVisibility(R.id.notifdata, !mobileControl ? View.GONE : View.VISIBLE);
			notificationView.setViewVisibility(R.id.notifwifi, !wifiControl ? View.GONE : View.VISIBLE);
			notificationView.setViewVisibility(R.id.notifnt, !systemAddon || !networkModeControl ? View.GONE : View.VISIBLE);
			if(systemAddon && networkModeControl)
				notificationView.setImageViewResource(R.id.notifnticon, lteEnabled && lteTimerEnabled ? R.drawable.i4g : R.drawable.i3g);
			notificationView.setViewVisibility(R.id.notif4g, !fourGAvailable || !wimaxControl ? View.GONE : View.VISIBLE);
			notificationView.setViewVisibility(R.id.notifbt, !bluetoothControl ? View.GONE : View.VISIBLE);
			startForeground(8941, notification);
		} else
		if(notificationStyle == 1)
		{
			notification.setLatestEventInfo(this, "JuiceDefender", "", notificationIntents[4]);
			startForeground(8942, notification);
		} else
		{
			alarmManager.setInexactRepeating(AlarmManager.RTC, nowMs + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, serviceCheckIntent);
		}
		// locationManager was created above because wifiLocationEnabled was true. A disabled
		// network provider turns the trigger off for this run only.
		if(wifiLocationEnabled && !locationManager.isProviderEnabled("network"))
		{
			JuiceDatabase.logError("JuiceDefender.Service", "The \"network\" location provider is disabled! The Location trigger won't work until you enable it in the system settings and restart JuiceDefender.");
			wifiLocationEnabled = false;
		}
		// Hands control to the worker now that receivers and listeners are in place.
		workerThread.postImmediate(50);
		int profile = JuiceDatabase.getInt(-309425751);
		String profileName;
		if(profile == 1)
			profileName = "default";
		else
		if(profile == 3)
			profileName = "aggressive";
		else
		if(profile == 2)
			profileName = "extreme";
		else
		if(profile == 4)
			profileName = "custom";
		else
			profileName = "advanced";
		String summary = (new StringBuilder()).append("JuiceDefender v").append(JuiceDatabase.getString(-180540521)).append(" enabled: ").append(profileName).append(" profile - ").append(thirdPartyEnabled ? "(Data enabled) " : thirdPartyDisabled ? "(Data disabled) " : "").append(mobileControl ? (new StringBuilder()).append("Data ").append(tabletData ? "tablet " : "").append("m").append(dataMethod).append(" ").append(dataAutofix ? "autofix " : "").toString() : "").append(wimaxControl ? "4G " : "").append(networkModeControl ? (new StringBuilder()).append("NT ").append(workerThread.networkModeName(dataMode)).append("/").append(workerThread.networkModeName(lteMode)).append(" ").toString() : "").append(wifiControl ? (new StringBuilder()).append("WiFi ").append(mobileWifiTrigger ? "disable data " : "").append(wifiForced ? "forced " : "").toString() : "").append(syncControl ? (new StringBuilder()).append("Sync ").append(syncWithData ? "ping " : "").toString() : "").toString();
		String message;
		// Profile values below 4 log only the summary; higher values add the detailed feature
		// list.
		if(profile < 4)
		{
			message = summary;
		} else
		{
			message = (new StringBuilder()).append(summary).append(" - ").append(mobileControl && keepDataPref ? "Keep Data " : "").append(wifiControl && keepWifiPref ? "Keep Wifi " : "").append(wifiLocationEnabled ? (new StringBuilder()).append("Location ").append(!JuiceDatabase.allLocationsTrained() ? "training " : "").toString() : "").append(networkModeLocationEnabled ? (new StringBuilder()).append("Location NT ").append(networkModeTrainingActive ? "training " : "").toString() : "").append(wimaxLocationEnabled ? (new StringBuilder()).append("Location 4G ").append(wimaxTrainingActive ? "training " : "").toString() : "").append(cpuCheckEnabled ? (new StringBuilder()).append("CPU ").append(cpuLevelLow / 1000).append("/").append(cpuLevelMid / 1000).append("/").append(cpuLevelHigh / 1000).append(" ").toString() : "").append(lockControl ? (new StringBuilder()).append("Timeout ").append(timeoutStartMs / 1000).append("s/").append((lockDelay + timeoutStartMs) / 1000).append("s kg ").append(lockScreenEnabled ? keyguardDelayMs / 1000 : 0).append("s ").toString() : "").append(brightnessMode ? (new StringBuilder()).append("Brightness ").append(brightnessDimmer ? "dimmer " : "").append(brightnessFilter ? "filter " : "").append("sensor ").append(lightSensorMode).append(" ").append(colorTemperature ? (new StringBuilder()).append("temp ").append(tempThreshold).append(" ").toString() : "").toString() : "").append(bluetoothControl ? (new StringBuilder()).append("Bluetooth ").append(bluetoothOnCall ? "call " : "").append(bluetoothChargerMode ? "charger " : "").append(bluetoothIdleMs / 1000L).append("s ").append(bluetoothDevices.length > 0 ? (new StringBuilder()).append("reconnect ").append(bluetoothDevices.length).toString() : "").toString() : "").append(" - ").append(scheduleEnabled ? (new StringBuilder()).append("Schedule ").append(scheduleMobile ? "Data " : "").append(scheduleWifi ? "WiFi " : "").append(scheduleWarmupMs / 60000L).append("m").append("/").append(scheduleIntervalMs / 60000L).append("m, ").toString() : "").append(nightMode ? "Night, " : "").append(peakMode ? "Peak, " : "").append(acCharging ? "AC " : "").append(usbCharging ? "USB " : "").append(!acCharging && !usbCharging ? "" : "Charger, ").append(batteryMode ? (new StringBuilder()).append("Battery ").append(batteryPercent).append("%, ").toString() : "").append(trafficControl ? (new StringBuilder()).append("Traffic ").append(trafficKb).append("KB/").append(trafficIntervalMs / 1000L).append("s ").append(trafficWindowMs / 1000L).append("s, ").toString() : "").append(customProfileEnabled ? (new StringBuilder()).append("Apps ").append(workerThread.enableApps.length).append(" enable ").append(workerThread.forceEnableApps.length).append(" en/off ").append(workerThread.disableApps.length).append("disable , ").toString() : "").append(screenControl ? (new StringBuilder()).append("Screen ").append(screenUnlock ? "unlock " : "").append(screenChargingOnly ? "ignore on low " : "").append(screenMobile ? "Data " : "").append(screenWifi ? "WiFi" : "").toString() : "").toString();
		}
		JuiceDatabase.logInfo("JuiceDefender.Service", message);
		sendBroadcast(widgetUpdateIntent);
		sendBroadcast(dataWidgetIntent);
	}

	final void scheduleTimedStart(boolean enabled)
	{
		Intent stop = new Intent("com.bravalia.juicedefender.action.SCHEDULE_STOP");
		alarmManager.cancel(PendingIntent.getBroadcast(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent start = new Intent("com.bravalia.juicedefender.action.SCHEDULE_START");
		PendingIntent startIntent = PendingIntent.getBroadcast(this, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
		workerThread.applyDisabledStates(true, true, true, true, true, 2, 0, null);
		if(enabled && scheduleIntervalMs != 0L)
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Registering schedule");
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nowMs + Math.min(scheduleIntervalMs, AlarmManager.INTERVAL_FIFTEEN_MINUTES), scheduleIntervalMs, startIntent);
		} else
		{
			JuiceDatabase.logDebug("JuiceDefender.Service", "Disabling schedule");
			alarmManager.cancel(startIntent);
		}
	}

	@Override
	public void onLowMemory()
	{
		if(!App.initialized)
			return;
		JuiceDatabase.logWarning("JuiceDefender.Service", "Low memory! Android may kill the service!");
		JuiceDatabase.setBoolPref(-297168555, true);
		alarmManager.cancel(serviceCheckIntent);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 0x493e0L, serviceCheckIntent);
	}

	@Override
	public void onDestroy()
	{
		if(!App.initialized)
			return;
		if(pendingTask != null)
		{
			pendingTask.finish();
			pendingTask = null;
		}
		BluetoothState.shutdown();
		if(keyguardSecure)
			keyguardManager.exitKeyguardSecurely(null);
		if(keyguardLock != null)
			keyguardLock.reenableKeyguard();
		nowMs = System.currentTimeMillis();
		JuiceDatabase.recordStatEvent(JuiceDatabase.statCharging, true, nowMs);
		JuiceDatabase.flushStats();
		keepAlive = JuiceDatabase.getBool(1836207775);
		if(keepAlive && !shuttingDown)
		{
			if(JuiceDatabase.getBool(-297168555))
			{
				JuiceDatabase.logWarning("JuiceDefender.Service", "Low memory!");
				JuiceDatabase.setBoolPref(-297168555, false);
			}
			JuiceDatabase.logError("JuiceDefender.Service", "The service is being destroyed! Setting service restart in 5 minutes");
			alarmManager.cancel(serviceCheckIntent);
			alarmManager.set(AlarmManager.RTC, nowMs + 300000L, serviceCheckIntent);
		}
		JuiceDatabase.setBoolPref(1962632095, true);
		releaseResources();
		App.onServiceStop();
		SystemClock.sleep(2000L);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	static String getEnabledText(boolean flag)
	{
		return getStateText(flag, false);
	}

	/**
	 * restored takes precedence over enabled.
	 */
	private static String getStateText(boolean enabled, boolean restored)
	{
		String s1;
		if(restored)
			s1 = "restored";
		else
		if(enabled)
			s1 = "enabled";
		else
			s1 = "disabled";
		return s1;
	}

	/**
	 * Only mode 2 reads as "enabled", matching "enable" at index 2 of stateNames; every other mode
	 * is "disabled".
	 */
	static String getStateTextForMode(int i)
	{
		boolean flag = false;
		if(i == 2)
			flag = true;
		return getStateText(flag, false);
	}

	static String getStateTextForModeFlag(int mode, boolean restored)
	{
		boolean enabled = false;
		if(mode == 2)
			enabled = true;
		return getStateText(enabled, restored);
	}

	static String getRestoredOrSetText(boolean flag)
	{
		String s1;
		if(flag)
			s1 = "restored";
		else
			s1 = "set";
		return s1;
	}

	/**
	 * Mode 2 gives "enabling"; any other mode gives "disabling".
	 */
	static String getEnablingText(int i)
	{
		boolean flag = false;
		if(i == 2)
			flag = true;
		String s1;
		if(flag)
			s1 = "enabling";
		else
			s1 = "disabling";
		return s1;
	}

	// The names ServiceWorker and MessageHandler call these by.
	static String describeState(int mode) { return getStateTextForMode(mode); }

	static String describeAction(int mode) { return getEnablingText(mode); }

	static String describeRestored(boolean restored) { return getRestoredOrSetText(restored); }

	/**
	 * A thin alias for schedulePeakRepeat.
	 */
	final void setPeakState(boolean enabled) { schedulePeakRepeat(enabled); }

	/**
	 * Returns the earliest upcoming enabled alarm across the three clock providers as epoch ms, or
	 * 0 when none is found.
	 */
	final long getNextAlarmTime()
	{
		long nextAlarm = 0L;
		Date date = new Date();
		long now = date.getTime();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		long midnight = date.getTime();
		int day = date.getDay();
		ContentResolver contentresolver = getContentResolver();
		String providers[] = {
"content://com.android.deskclock/alarm", "content://com.android.alarmclock/alarm", "content://com.htc.android.alarmclock/alarm"
		};
		for(int k = 0; k < providers.length; k++)
		{
			// Only enabled alarms are read. A provider that is not installed returns a null cursor
			// and is skipped.
			Cursor cursor = contentresolver.query(Uri.parse(providers[k]), new String[] {
"hour", "minutes", "daysofweek"
			}, "enabled = 1", null, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						int hour = cursor.getInt(0);
						int minutes = cursor.getInt(1);
						int daysOfWeek = cursor.getInt(2);
						boolean activeDays[] = new boolean[7];
						boolean repeating = false;
						// bit 64 is Sunday, bits 32..1 are Saturday..Monday
						if(daysOfWeek >= 64)
						{
							activeDays[0] = true;
							daysOfWeek -= 64;
							repeating = true;
						}
						// Bit 32 maps to index 6 (Saturday) and each halving moves down one day,
						// so bit 1 maps to index 1 (Monday). Mon–Fri is 31, which sets indices 1
						// through 5.
						int bit = 32;
						int dayIndex = 6;
						while(daysOfWeek > 0)
						{
							if(daysOfWeek >= bit)
							{
								activeDays[dayIndex] = true;
								daysOfWeek -= bit;
								repeating = true;
							}
							dayIndex--;
							bit /= 2;
						}
						// A one-off alarm (no day bits) is treated as active every day, so its
						// next occurrence is today or tomorrow.
						if(!repeating)
						{
							for(int d = 0; d < 7; d++)
								activeDays[d] = true;
						}
						// When today's time has already passed, the search starts tomorrow.
						int passedToday = 0;
						if(activeDays[day] && hour * 3600000L + minutes * 60000L + midnight < now)
							passedToday = 1;
						int nextDay = day + passedToday;
						int alarmDay;
						// Example, Mon–Fri 07:00 checked Friday 08:00: passedToday is 1 and the
						// search tries 6, 0 and then 1, giving Monday.
						while(true)
						{
							if(nextDay >= day + 7 + passedToday)
							{
								alarmDay = day;
								break;
							}
							if(activeDays[nextDay % 7])
							{
								alarmDay = nextDay % 7;
								break;
							}
							nextDay++;
						}
						// Adding 7 keeps the difference non-negative: (8 − 5) % 7 = 3 days. If the
						// next match is today but its time has passed, it is pushed a full week.
						alarmDay += 7;
						int daysAhead = (alarmDay - day) % 7;
						if(daysAhead == 0 && passedToday == 1)
							daysAhead += 7;
						// date still holds today's midnight, so the alarm time is midnight plus
						// whole days plus the alarm's hour and minute.
						long alarmTime = date.getTime() + 0x5265c00L * daysAhead + hour * 3600000L + minutes * 60000L;
						// Keeps the minimum across all rows and providers.
						if(nextAlarm == 0L)
							nextAlarm = alarmTime;
						else
							nextAlarm = Math.min(nextAlarm, alarmTime);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		if(nextAlarm > 0L)
			JuiceDatabase.logDebug("JuiceDefender.Service", "Next alarm in " + DateUtils.formatElapsedTime((nextAlarm - now) / 1000L));
		return nextAlarm;
	}

	/**
	 * Precomputes the action hashes and label tables and resets both static flags when the class
	 * loads.
	 */
	static
	{
		connectivityChangeHash = "android.net.conn.CONNECTIVITY_CHANGE".hashCode();
		wifiStateChangedHash = "android.net.wifi.WIFI_STATE_CHANGED".hashCode();
		actionHashes = (new int[] {
"android.intent.action.SCREEN_ON".hashCode(), "android.intent.action.USER_PRESENT".hashCode(), "android.intent.action.SCREEN_OFF".hashCode(), "com.bravalia.juicedefender.action.DELAYED_DISABLE".hashCode(), "com.bravalia.juicedefender.action.WIFI_AUTODISABLE".hashCode(), "com.bravalia.juicedefender.action.WIFI_AUTODISABLE_CLEAR".hashCode(), "com.bravalia.juicedefender.action.KEYGUARD_TIMEOUT".hashCode(), "com.bravalia.action.KEYGUARD_DISMISSED".hashCode(), "com.bravalia.juicedefender.action.LOCK_TIMEOUT".hashCode(), "com.bravalia.juicedefender.action.DATA_CLEAR_USER_ENABLED".hashCode(), "com.bravalia.juicedefender.action.WIFI_CLEAR_USER_ENABLED".hashCode(), "com.bravalia.juicedefender.action.WIMAX_CLEAR_USER_ENABLED".hashCode(), 
"com.bravalia.juicedefender.action.NT_CLEAR_USER_ENABLED".hashCode(), "com.bravalia.juicedefender.action.NOTIFICATION_ENABLE".hashCode(), "com.bravalia.juicedefender.action.NOTIFICATION_DISABLE".hashCode(), "com.bravalia.juicedefender.action.NOTIFICATION_CLEAR".hashCode(), "com.bravalia.juicedefender.action.SCHEDULE_START".hashCode(), "com.bravalia.juicedefender.action.SCHEDULE_STOP".hashCode(), "com.bravalia.juicedefender.action.CHECK_BATTERY".hashCode(), "com.bravalia.juicedefender.action.NT_TIMEOUT".hashCode(), "com.bravalia.juicedefender.action.CHECK_3RDPARTY".hashCode(), 
"android.intent.action.ACTION_POWER_CONNECTED".hashCode(), "android.intent.action.ACTION_POWER_DISCONNECTED".hashCode(), "com.bravalia.juicedefender.action.WIMAX_AUTODISABLE".hashCode(), "com.bravalia.juicedefender.action.WIMAX_AUTODISABLE_CLEAR".hashCode(), "com.bravalia.juicedefender.action.SET_TEMPERATURE".hashCode(), "android.bluetooth.device.action.ACL_CONNECTED".hashCode(), "android.bluetooth.device.action.ACL_DISCONNECTED".hashCode(), "com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE_CALL".hashCode(), "com.bravalia.juicedefender.action.BLUETOOTH_AUTODISABLE".hashCode(), 
"com.bravalia.juicedefender.action.BLUETOOTH_CONNECT".hashCode(), "com.bravalia.juicedefender.action.NIGHT_START".hashCode(), "com.bravalia.juicedefender.action.NIGHT_STOP".hashCode(), "com.bravalia.juicedefender.action.PEAK_SCHEDULE_START".hashCode(), "com.bravalia.juicedefender.action.PEAK_SCHEDULE_STOP".hashCode(), "com.bravalia.juicedefender.action.PEAK_START".hashCode(), "com.bravalia.juicedefender.action.PEAK_STOP".hashCode(), "com.bravalia.juicedefender.action.LOAD_APPS".hashCode(), "com.bravalia.juicedefender.action.DISABLE_BRIGHTNESS".hashCode(), 
"com.bravalia.juicedefender.action.ENABLE_BRIGHTNESS".hashCode(), "com.bravalia.juicedefender.action.BLUETOOTH_ON_CALL_CHANGE".hashCode(), "com.bravalia.juicedefender.action.NIGHT_START_FORCED".hashCode()
		});
		networkNames = (new String[] {
"Data", "WiFi", "3G", "4G", "Sync", "BT"
		});
		stateNames = (new String[] {
"inactive", "disable", "enable", "flag-enable", "flag-disable", "error"
		});
		stateSuffixes = (new String[] {
"", " off", " on", "->", " off", " *"
		});
		serviceStarted = false;
		shuttingDown = false;
	}
}
