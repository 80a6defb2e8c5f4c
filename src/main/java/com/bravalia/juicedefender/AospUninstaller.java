package com.bravalia.juicedefender;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

/**
 * The root tool for the system add-on (com.bravalia.juicedefender.system), a privileged app that is
 * set up in /system/app, and the CPU probe. The add-on's state is pref 1558608648: 0 none,
 * 10 ready to set up, 20 set up only forced, 21 Xperia, 100 and more set up. Without root
 * every command fails and the state and the CPU control stay unavailable.
 */
final class AospUninstaller {
	private static final String TAG = "JuiceDefender.Main";
	private static final String APK = "/system/app/JuiceDefenderSystem.apk";
	private static final String CPUFREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

	private AospUninstaller() {
	}

	/** After root was granted: finds how the add-on can be set up, or that it already is. */
	static void detectAosp(Context context) {
		int status;
		if (isInstalled(context)) {
			status = 100;
		} else if ("sony ericsson".equalsIgnoreCase(Build.MANUFACTURER) || "sony".equalsIgnoreCase(Build.MANUFACTURER)) {
			status = 21;
		} else if (BluetoothState.runCommand("mount -o remount,rw /system && mount -o remount,ro /system", true) == 0) {
			status = 10;
		} else {
			status = 20;
		}
		JuiceDatabase.logInfo(TAG, "AOSP helper status " + status);
		JuiceDatabase.setIntPref(1558608648, status);
	}

	/**
	 * Copies the add-on, which the app keeps in its files as system.apk, into the system
	 * partition and reboots: 2 rebooting, 1 error (the user is asked for the log).
	 */
	static int runSetup(Context context) {
		final String source = context.getFileStreamPath("system.apk").getAbsolutePath();
		if (BluetoothState.runCommand("mount -o remount,rw /system && cat " + source + " > " + APK
				+ " && chmod 644 " + APK + " && mount -o remount,ro /system", true) != 0) {
			JuiceDatabase.logError(TAG, "AOSP helper setup failed: " + BluetoothState.output);
			return 1;
		}
		JuiceDatabase.setIntPref(1558608648, 100);
		BluetoothState.runCommand("reboot", true);
		return 2;
	}

	/** Makes the system partition writable for the removal. */
	static void prepare() {
		BluetoothState.runCommand("mount -o remount,rw /system", true);
	}

	/** Removes the add-on; the setup can then be done again. */
	static void uninstall(Main activity) {
		if (BluetoothState.runCommand("rm " + APK + " ; mount -o remount,ro /system", true) == 0) {
			JuiceDatabase.setIntPref(1558608648, 0);
			JuiceDatabase.logInfo(TAG, "AOSP helper removed");
		} else {
			JuiceDatabase.logError(TAG, "AOSP helper not removed");
		}
		activity.refreshState();
	}

	/**
	 * The CPU probe: stores the available frequencies (508035155) and governors (986246989) and
	 * whether the CPU can be controlled (523657946).
	 */
	static void probeCpu() {
		boolean available = false;
		if (BluetoothState.runCommand("cat " + CPUFREQ + "scaling_available_frequencies", true) == 0) {
			final String[] values = BluetoothState.output.split("\\s+");
			final int[] frequencies = new int[values.length];
			try {
				for (int i = 0; i < values.length; i++) {
					frequencies[i] = Integer.parseInt(values[i]);
				}
				if (BluetoothState.runCommand("cat " + CPUFREQ + "scaling_available_governors", true) == 0) {
					java.util.Arrays.sort(frequencies);
					JuiceDatabase.setIntArrayPref(508035155, frequencies);
					JuiceDatabase.setStringArrayPref(986246989, BluetoothState.output.split("\\s+"));
					available = frequencies.length > 1;
				}
			} catch (NumberFormatException e) {
				App.logException(e);
			}
		}
		JuiceDatabase.logInfo(TAG, available ? "CPU control available" : "CPU control unavailable");
		JuiceDatabase.setBoolPref(523657946, available);
	}

	private static boolean isInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.bravalia.juicedefender.system", 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}
}
