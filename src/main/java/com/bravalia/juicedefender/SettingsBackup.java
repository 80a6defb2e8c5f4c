package com.bravalia.juicedefender;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies JuiceDatabase's files (the fastprefs and locations directories) to a backup folder in
 * the app's own storage and back. The folder's modification time is the last backup time.
 */
final class SettingsBackup {
	private SettingsBackup() {
	}

	private static File getBackupDir(Context context) {
		return new File(context.getFilesDir(), "backup");
	}

	static void backup(Context context, boolean settings, boolean locations) {
		final File backupDir = getBackupDir(context);
		if (settings) copyDir(context.getDir("fastprefs", Context.MODE_PRIVATE), new File(backupDir, "fastprefs"));
		if (locations) copyDir(context.getDir("locations", Context.MODE_PRIVATE), new File(backupDir, "locations"));
		backupDir.setLastModified(System.currentTimeMillis());
		JuiceDatabase.logInfo("JuiceDefender.Backup", "Settings backed up");
	}

	/**
	 * Settings are always restored, locations only withLocations. The third flag is not used.
	 */
	static void restore(Context context, boolean withLocations, boolean flag) {
		final File backupDir = getBackupDir(context);
		copyDir(new File(backupDir, "fastprefs"), context.getDir("fastprefs", Context.MODE_PRIVATE));
		if (withLocations) copyDir(new File(backupDir, "locations"), context.getDir("locations", Context.MODE_PRIVATE));
		JuiceDatabase.reloadStore();
		JuiceDatabase.logInfo("JuiceDefender.Backup", "Settings restored");
	}

	/**
	 * 0 when there is no backup.
	 */
	static long getLastBackupTime(Context context) {
		return getBackupDir(context).lastModified();
	}

	/**
	 * Replaces the files of to with those of from (a missing from is left alone).
	 */
	private static void copyDir(File from, File to) {
		final File[] files = from.listFiles();
		if (files == null) return;
		to.mkdirs();
		final File[] old = to.listFiles();
		if (old != null) for (File f : old) f.delete();
		final byte[] buffer = new byte[4096];
		for (File f : files) {
			try {
				final FileInputStream is = new FileInputStream(f);
				final FileOutputStream os = new FileOutputStream(new File(to, f.getName()));
				for (int n = is.read(buffer); n > 0; n = is.read(buffer)) os.write(buffer, 0, n);
				is.close();
				os.close();
				// Sync account marker files and locations keep their time in the mtime.
				new File(to, f.getName()).setLastModified(f.lastModified());
			} catch (IOException e) {
				App.logException(e);
			}
		}
	}
}
