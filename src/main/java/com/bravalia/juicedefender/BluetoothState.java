package com.bravalia.juicedefender;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

/**
 * The device's interfaces, beyond what the public API gives: the root shell, mobile data by each
 * data method, WiMAX, the CPU frequencies and the Bluetooth headset proxy. Where the device lacks a
 * thing (no su, no WiMAX, no hidden method), the call answers "not available" (false, -1, 0 or
 * null).
 */
final class BluetoothState {
	/** The headset proxy is connected (BluetoothListener). */
	static boolean headsetConnected;
	/** The trimmed standard output of the last runCommand. */
	static String output = "";
	/** The headset profile proxy, once BluetoothListener has it. */
	static BluetoothProfile headset;

	private static final String[] SU = {"/system/xbin/su", "/system/bin/su"};
	private static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";
	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final String APN_SUFFIX = "juicedefender";

	private static Context context;
	private static Object wimaxManager;
	private static BluetoothAdapter adapter;

	private BluetoothState() {
	}

	/**
	 * Finds the device's interfaces again: the data method (1 telephony, 2 connectivity, 3 APN,
	 * 0 none), the phone type (0 none, 1 GSM, 2 CDMA, 4 to be detected), the light sensor and
	 * whether the keyguard is secured (which the lock timeout needs).
	 */
	static void update(Context ctx) {
		context = ctx.getApplicationContext();
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final int phoneType = tm == null ? TelephonyManager.PHONE_TYPE_NONE : tm.getPhoneType();
		int method = 0;
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			method = hasMethod(TelephonyManager.class, "setDataEnabled") ? 1
				: hasMethod(ConnectivityManager.class, "setMobileDataEnabled") ? 2 : 3;
		}
		JuiceDatabase.setIntPref(1443207723, method);
		JuiceDatabase.setIntPref(-1028037208, phoneType <= TelephonyManager.PHONE_TYPE_CDMA ? phoneType : 4);
		final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		JuiceDatabase.setBoolPref(914196854, sensors != null && sensors.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
		final KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		JuiceDatabase.setBoolPref(-1675210960, keyguard != null && keyguard.isKeyguardSecure());
	}

	private static boolean hasMethod(Class<?> type, String name) {
		try {
			type.getMethod(name, boolean.class);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Runs a shell command, through su when asRoot, and keeps its output. Answers the exit code,
	 * 0 for success, or -1 when there is no shell to run it.
	 */
	static synchronized int runCommand(String command, boolean asRoot) {
		output = "";
		String shell = asRoot ? null : "/system/bin/sh";
		for (int i = 0; asRoot && i < SU.length; i++) {
			if (new File(SU[i]).exists()) {
				shell = SU[i];
			}
		}
		if (shell == null || !new File(shell).exists()) {
			return -1;
		}
		try {
			final Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
			final OutputStream os = process.getOutputStream();
			os.write((command + "\nexit\n").getBytes());
			os.close();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			final StringBuilder text = new StringBuilder();
			for (String line; (line = reader.readLine()) != null;) {
				text.append(line).append('\n');
			}
			output = text.toString().trim();
			return process.waitFor();
		} catch (Exception e) {
			App.logException(e);
			return -1;
		}
	}

	static int getMinFrequency() {
		return readFrequency("scaling_min_freq");
	}

	static int getMaxFrequency() {
		return readFrequency("scaling_max_freq");
	}

	static boolean setMinFrequency(int frequency) {
		return runCommand("echo " + frequency + " > " + CPUFREQ + "scaling_min_freq", true) == 0;
	}

	static boolean setMaxFrequency(int frequency) {
		return runCommand("echo " + frequency + " > " + CPUFREQ + "scaling_max_freq", true) == 0;
	}

	private static int readFrequency(String file) {
		try {
			return runCommand("cat " + CPUFREQ + file, true) == 0 ? Integer.parseInt(output) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Data method 1: the telephony service's data switch. */
	static boolean setDataEnabled(boolean enable) {
		try {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enable);
			return true;
		} catch (RuntimeException e) {
			App.logException(e);
			return false;
		}
	}

	/** Data method 2: the connectivity service's hidden mobile data switch. */
	static boolean setMobileDataEnabled(ConnectivityManager connectivityManager, boolean enable) {
		try {
			ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class).invoke(connectivityManager, enable);
			return true;
		} catch (Exception e) {
			App.logException(e);
			return false;
		}
	}

	/** Data method 3: the APNs are made unusable by a suffix on their name, and restored. */
	static boolean setApnDataEnabled(ContentResolver resolver, boolean enable) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(APN_URI, new String[] {"_id", "apn"}, null, null, null);
			while (cursor.moveToNext()) {
				final String apn = cursor.getString(1);
				if (apn.endsWith(APN_SUFFIX) == enable) {
					final ContentValues values = new ContentValues();
					values.put("apn", enable ? apn.substring(0, apn.length() - APN_SUFFIX.length()) : apn + APN_SUFFIX);
					resolver.update(APN_URI, values, "_id = ?", new String[] {cursor.getString(0)});
				}
			}
			return true;
		} catch (Exception e) {
			App.logException(e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Binds the data switches to the context again before a retry. */
	static void resetData(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/** Nudges APN data that does not connect: the APNs are switched off and on again. */
	static void refreshMobileData(ContentResolver resolver) {
		if (setApnDataEnabled(resolver, false)) {
			setApnDataEnabled(resolver, true);
		}
	}

	/** The device has a mobile data interface. */
	static boolean hasMobileInterfaces(Context ctx) {
		context = ctx.getApplicationContext();
		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
	}

	/** The device has the WiMAX service. */
	static boolean hasWimax(Context ctx) {
		wimaxManager = ctx.getSystemService("wimax");
		return wimaxManager != null;
	}

	/** 1 disabled, 3 enabled, 0 unknown, other values transient. */
	static int getWimaxState() {
		try {
			return (Integer) wimaxManager.getClass().getMethod("getWimaxState").invoke(wimaxManager);
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean setWimaxEnabled(boolean enable) {
		try {
			return (Boolean) wimaxManager.getClass().getMethod("setWimaxEnabled", boolean.class).invoke(wimaxManager, enable);
		} catch (Exception e) {
			App.logException(e);
			return false;
		}
	}

	/** Asks for the headset proxy that force reconnect goes through; false without Bluetooth. */
	static boolean canForceReconnect(Context ctx) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.getProfileProxy(ctx.getApplicationContext(), new BluetoothListener(),
			BluetoothProfile.HEADSET);
	}

	/** The address of a connected headset device, or null. */
	static String getConnectedDeviceAddress() {
		final List<BluetoothDevice> devices = headset == null ? null : headset.getConnectedDevices();
		return devices == null || devices.isEmpty() ? null : devices.get(0).getAddress();
	}

	/** 1 a connection was asked for (try the next device if none comes), -1 already connected, 0 error. */
	static int connectDevice(BluetoothDevice device) {
		if (headset == null) {
			return 0;
		}
		if (headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
			return -1;
		}
		try {
			return (Boolean) headset.getClass().getMethod("connect", BluetoothDevice.class).invoke(headset, device) ? 1 : 0;
		} catch (Exception e) {
			App.logException(e);
			return 0;
		}
	}

	/** There is no foreground-app watcher on this platform: the worker polls instead. */
	static boolean registerAppsCallback(AppsCallback callback) {
		return false;
	}

	static void unregisterAppsCallback(AppsCallback callback) {
	}

	/** Releases the headset proxy. */
	static void shutdown() {
		if (adapter != null && headset != null) {
			adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
		}
		headset = null;
		headsetConnected = false;
	}

	static String normalizeSsid(String ssid) {
		return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
			? ssid.substring(1, ssid.length() - 1) : ssid;
	}

}
