/*
 * Keeps the app's persistent state in static members of one class: small typed preference values
 * stored one per file and cached in a map, learned Wi-Fi locations with the cell ids they cover,
 * per-radio cell id sets, sync accounts bound to app hashes, a binary file of device state events
 * that is turned into a score, and an HTML-formatted text log. initialize must run first, because
 * it opens the log writer and the stats file and sets the directory prefix that every preference
 * read and write builds its path from. It also compares stored version numbers and converts or
 * wipes old data, then loads cell ids, locations and sync accounts into memory. Lookups run
 * against sorted in-memory arrays and maps, while writers update both the file and the cache, or
 * write the file and reload from disk. The members at the end give other names for those above and
 * reload the caches after stored files change.
 */
package com.bravalia.juicedefender;

import android.accounts.Account;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JuiceDatabase {
	/**
	 * Shared by getPrefPath, which is synchronized because each call clears and refills this
	 * single builder.
	 */
	private static final StringBuilder pathBuilder = new StringBuilder(32); // Used just for building a file path
	
	// Preference keys
	private static final int PREF_DB_VERSION = 1784723289;
	private static final int PREF_LOCATION_VERSION = -1716432488;
	private static final int PREF_SETTINGS_VERSION = -555084760;
	private static final int PREF_EXPIRED_ACCOUNTS = -1041222403;
	private static final int PREF_SYNC_ACCOUNTS = -1551299711;
	private static final int PREF_STATS_UPDATE = 2031771593;
	private static final int PREF_JUICE_SCORE = 109757599;
	private static final int PREF_LOG_ENABLED = 547817489;
	
	/**
	 * Compared with the stored PREF_LOCATION_VERSION in initialize: a stored 3 is converted, and
	 * any other mismatch, including 0 on a first run, clears the locations directory.
	 */
	private static final int LOCATION_VERSION = 4;
	/**
	 * A stored value that differs from this deletes every preference file in initialize.
	 */
	private static final int SETTINGS_VERSION = 10;
	/**
	 * Cap applied per radio file by loadCellIds; ids beyond it are dropped and the file is
	 * rewritten with the ids kept.
	 */
	private static final int MAX_CELL_IDS = 400;
	/**
	 * Location loaders skip any file whose name starts with this, which covers the per-radio files
	 * "cellids4g", "cellids3g" and "cellidslte".
	 */
	private static final String CELLID_FILE = "cellids";
	/**
	 * Locations whose file name or network name equals this marker are deleted from disk by
	 * loadLocations instead of being listed.
	 */
	private static final String UNAVAILABLE = "[UNAVAILABLE]";
	
	/**
	 * Set in initialize; they stay null until then, so calling the log, stats or location methods
	 * earlier fails.
	 */
	private static File locationsDir, statsFile, logFile;
	private static RandomAccessFile statsAccess;
	private static BufferedWriter logWriter;
	/**
	 * Absolute path of the prefs directory with a trailing slash; getPrefPath appends the hex key
	 * to it.
	 */
	private static String prefsPathPrefix;
	
	/**
	 * Used for its directories in initialize and as the context for exception reports.
	 */
	private static App app;
	private static String tag = "JuiceDefender.Db";
	
	/**
	 * Holds boxed Integer, Long, String, int[] or String[] values keyed by pref id; each getter
	 * casts to its own type, so a key must be used with one type only. Missing or unreadable
	 * scalar files are not cached, so the next read retries the file.
	 */
	private static Map prefCache; // Cached preference values
	
	/**
	 * Sorted union of the cell ids of non-ignored locations, rebuilt by rebuildCellIds; hasCellId
	 * depends on the sort for its binary search.
	 */
	private static int cellIds[];
	/**
	 * Sorted per-radio arrays loaded from their files; addCellId returns a new array that the add
	 * methods store back here.
	 */
	private static int wimaxCellIds[], wcdmaCellIds[], lteCellIds[];
	/**
	 * All three live in the locations directory, so a wipe of that directory in initialize also
	 * clears them.
	 */
	private static File wimaxCellIdFile, wcdmaCellIdFile, lteCellIdFile;
	
	// Sync accounts and the hashes of the apps they are bound to
	private static Map syncAccountsByApp;
	private static List syncAccounts; // Cached list for sync accounts
	/**
	 * Sorted hashes of the apps that have at least one bound account, rebuilt at the end of
	 * loadSyncAccounts.
	 */
	private static int syncAccountIds[];
	
	private static List locations; // Cached list of locations
	/**
	 * Maps an AP id to its location; when two locations list the same AP, the first in list order
	 * keeps the entry.
	 */
	private static Map<Integer, KnownLocation> locationsByAp;
	
	/**
	 * True when every non-ignored location loaded is trained; an empty directory leaves it true.
	 */
	private static boolean locationsTrained;
	
	/**
	 * Gates only logVerbose and logDebug; logInfo always writes, and warnings and errors reach the
	 * file only when App.DEBUG is set.
	 */
	private static boolean logEnabled = false;
	
	/**
	 * Must run before the other methods, since it sets prefsPathPrefix, logWriter and statsAccess.
	 * Returns false when the log writer or the stats file cannot be opened, in which case the
	 * later loading steps are skipped.
	 */
	public static boolean initialize(App application) {
		Log.w(tag, "JuiceDefender started!");
		app = application;

		// Set key dates
		Date dateNow = new Date();
		@SuppressWarnings("unused") int date = dateNow.getDay();
		// baseTime becomes today's local midnight, so elapsedTimestamp and elapsedClock print the
		// time of day rather than time since start.
		dateNow.setHours(0);
		dateNow.setMinutes(0);
		dateNow.setSeconds(0);
		baseTime = dateNow.getTime();

		// Remove the old log from external storage
		new File(Environment.getExternalStorageDirectory(),"jdlog.txt").delete();
		final File fileDir = app.getFilesDir();
		logFile = new File(fileDir, "log.txt");
		// The log is trimmed before the appending writer opens, so new lines follow the kept tail.
		loadLogTail(logFile);
		try {
			// Lines sit in a 512-character buffer until it fills or the writer is flushed or
			// closed; readLogTail flushes first so it sees them.
			logWriter = new BufferedWriter(new FileWriter(logFile, true), 512);
		} catch (IOException e) {
			App.logException(e);
			return false;
		}
		logInfo(tag, "---------------------------- (initialization)");
		
		// Get preference files directory
		final File prefsDir = app.getDir("fastprefs", Context.MODE_PRIVATE);
		prefsPathPrefix = prefsDir.getAbsolutePath() + "/";

		statsFile = new File(fileDir,"stats.txt");
		
		// Check database data format
		final int dbVersion = getInt(PREF_DB_VERSION);
		// A missing version file reads as 0, so a first run also takes this branch; deleting a
		// stats file that does not exist is harmless.
		if (dbVersion != 5) {
			logWarning(tag, "Database upgraded - Stats will be reset!");
			statsFile.delete();
			setIntPref(PREF_DB_VERSION, 5);
		}

		// Locations database version
		locationsDir = app.getDir("locations", Context.MODE_PRIVATE);
		wimaxCellIdFile = new File(locationsDir, "cellids4g");
		wcdmaCellIdFile = new File(locationsDir, "cellids3g");
		lteCellIdFile = new File(locationsDir, "cellidslte");

		final int locationVersion = getInt(PREF_LOCATION_VERSION);
		// Only version 3 data is converted; any other stored value wipes every file in the
		// directory, including the per-radio cell id files.
		if (locationVersion != LOCATION_VERSION) {
			if (locationVersion == 3) {
				logWarning(tag, "Database upgraded - Converting locations");
				// Rewrites each old location file in the current format; the loadLocations call
				// near the end of initialize then reads them.
				convertLocations();
			}
			else {
				logWarning(tag, "Database upgraded - All locations will be cleared!");
				File files[] = locationsDir.listFiles();
				for (File f : files)  f.delete();
			}
			setIntPref(PREF_LOCATION_VERSION, LOCATION_VERSION);
		}

		// App settings data
		final int settingsVersion = getInt(PREF_SETTINGS_VERSION);
		// Deleting every preference file also removes the three version files, so they are written
		// back at once. The cache must be cleared before those writes, because setIntPref skips
		// the file write when the cached value already equals the new one.
		if (settingsVersion != SETTINGS_VERSION) {
			logWarning(tag, "Database upgraded - All settings will be reset!");
			File files[] = prefsDir.listFiles();
			for (File f : files)  f.delete();
			prefCache.clear();

			setIntPref(PREF_SETTINGS_VERSION, SETTINGS_VERSION);
			setIntPref(PREF_LOCATION_VERSION, LOCATION_VERSION);
			setIntPref(PREF_DB_VERSION, 5);
		}

		try {
			// Mode "rws" writes content and metadata synchronously; seeking to the end makes
			// flushStats append after existing records.
			statsAccess = new RandomAccessFile(statsFile, "rws");
			statsAccess.seek(statsAccess.length());
		} catch (IOException e) {
			App.logException(e);
			return false;
		}
		
		// Runs after the settings check, so a reset leaves logging off; earlier debug messages in
		// initialize follow the default false.
		loadLogEnabled();
		
		wimaxCellIds = loadCellIds(wimaxCellIdFile);
		logDebug(tag, "Loaded " + wimaxCellIds.length + " WiMax cell locations");
		wcdmaCellIds = loadCellIds(wcdmaCellIdFile);
		logDebug(tag, "Loaded " + wcdmaCellIds.length + " WCDMA (3G) cell locations");
		lteCellIds = loadCellIds(lteCellIdFile);
		logDebug(tag, "Loaded " + lteCellIds.length + " LTE cell locations");
		loadLocations();
		loadSyncAccounts();

		return true;
	}

	/**
	 * Splits on a single character without regular expressions, keeping empty fields at the start
	 * and between separators and dropping only an empty last field. For example "a,,b," with ','
	 * gives ["a", "", "b"], and an empty line gives an empty array.
	 */
	protected static final String[] split(String line, char splitBy) {
		ArrayList<String> result = new ArrayList<String>();;
		int pos = 0;
		while(true) {
			int pos2 = line.indexOf(splitBy, pos);
			if (pos2==-1) {
				String s = line.substring(pos);
				if (s.length()>0) result.add(s);
				break;
			}
			String s = line.substring(pos, pos2);
			result.add(s);
			pos=pos2+1;
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Names of 15 or more characters become their first 14 plus "/", so the result is at most 15
	 * characters; "ABCDEFGHIJKLMNO" becomes "ABCDEFGHIJKLMN/".
	 */
	protected static final String shortenName(String name) {
		if (name.length() >= 15 ) return name.substring(0, 14) + "/"; 
		else return name;
	}
	
	/**
	 * Makes the next read of each key go back to its file.
	 */
	protected static final void clearPrefCache() {
		prefCache.clear();
	}
	
	/**
	 * Mode "rw" creates a missing file, while "r" throws FileNotFoundException, which the getters
	 * treat as an unset value.
	 */
	private static final RandomAccessFile openRandomAccess(int pref, boolean readWrite) throws FileNotFoundException {
		return new RandomAccessFile(getPrefPath(pref), (readWrite?"rw":"r"));
	}

	private static final DataInputStream openInput(int pref) throws FileNotFoundException {
		return new DataInputStream(new FileInputStream(getPrefPath(pref)));
	}
	
	/**
	 * FileOutputStream truncates the file, so the array writers need no explicit reset.
	 */
	private static final DataOutputStream openOutput(int pref) throws FileNotFoundException {
		return new DataOutputStream(new FileOutputStream(getPrefPath(pref)));
	}


	/**
	 * The key is XORed with a fixed mask and written as unpadded lowercase hex; the returned
	 * string is a separate copy, so the builder can be reused. SyncAccount ids also use this path
	 * for their timestamp files.
	 */
	private static final synchronized String getPrefPath(int pref) {
		pathBuilder.setLength(0);
		return pathBuilder.append(prefsPathPrefix).append(Integer.toHexString(pref^0x52fe8a31)).toString();
	}
	
	/**
	 * Skips the write when the cached value equals the new one; a key never read is not cached, so
	 * it is written. The long is stored XORed with a mask that getLong applies again, so values
	 * round-trip. value must not be null, since equals is called on it.
	 */
	public static void setLongPref(int pref, Long value) {
		if (!value.equals(prefCache.get(pref))) {
			prefCache.put(pref, value);
			try {
				final RandomAccessFile raf = openRandomAccess(pref, true);
				// Mode "rw" keeps old bytes, so the file is cut to zero before the new value is
				// written.
				raf.setLength(0);
				raf.writeLong(value^0x31723abc);
				raf.close();
			} catch (IOException e) { App.reportException(app,e); }
		}
	}
	
	/**
	 * Same cache check as setLongPref, stored as four big-endian bytes that getInt reads back; a
	 * null value throws.
	 */
	public static void setIntPref(int pref, Integer value) {
		if (!value.equals(prefCache.get(pref))) {
			prefCache.put(pref, value);
			try {
				final RandomAccessFile raf = openRandomAccess(pref, true);
				raf.setLength(0);
				raf.writeInt(value);
				raf.close();
			} catch (IOException e) { App.reportException(app,e); }
		}
	}

	/**
	 * Stored as 1 or 0; getBool treats any nonzero int as true.
	 */
	public static void setBoolPref(int pref, boolean value) {
		setIntPref(pref, (value?1:0));
	}

	/**
	 * writeUTF stores a two-byte length followed by modified UTF-8, which getString reads back
	 * with readUTF.
	 */
	public static void setStringPref(int pref, String value) {
		if (!value.equals(prefCache.get(pref))) {
			prefCache.put(pref, value);
			try {
				final RandomAccessFile raf = openRandomAccess(pref, true);
				raf.setLength(0);
				raf.writeUTF(value);
				raf.close();
			} catch (IOException e) { App.reportException(app,e); }
		}
	}

	/**
	 * The set must hold only Integers; its iteration order becomes the order in the file.
	 */
	public static void setExpiredAccountIds(Set accountIds) {
		final int[] data = new int[accountIds.size()];
		Iterator i = accountIds.iterator();
		int pos=0;
		while(i.hasNext()) {
			data[pos++] = (Integer) i.next();
		}
		setIntArrayPref(PREF_EXPIRED_ACCOUNTS, data);
	}

	public static void setIntListPref(int pref, List intList) {
		int size = intList.size();
		int[] array = new int[size];
		for(int i=0; i < size; i++) array[i] = (Integer) intList.get(i);
		setIntArrayPref(pref, array);
	}
	
	/**
	 * Always writes, with no equality check. The cache holds the caller's array itself, so later
	 * changes to it show in getIntArray. The file holds a count, then the ints; readers reject
	 * counts outside 0 to 499.
	 */
	public static void setIntArrayPref(int pref, int[] value) {
		prefCache.put(pref, value);
		try {
			final DataOutputStream os = openOutput(pref);
			os.writeInt(value.length);
			for(int i : value) os.writeInt(i);
			os.flush(); os.close();
		} catch (IOException e) { App.reportException(app,e); }
	}

	public static void setStringListPref(int pref, List stringList) {
		int size = stringList.size();
		String[] array = (String[]) stringList.toArray(new String[size]);
		setStringArrayPref(pref, array);
	}

	/**
	 * Same layout as setIntArrayPref with writeUTF entries, and the caller's array is cached as
	 * is.
	 */
	public static void setStringArrayPref(int pref, String[] value) {
		prefCache.put(pref, value);
		try {
			final DataOutputStream os = openOutput(pref);
			os.writeInt(value.length);
			for(String i : value) os.writeUTF(i);
			os.flush(); os.close();
		} catch (IOException e) { App.reportException(app,e); }
	}

	/**
	 * The copy into a new ArrayList lets callers change the list without altering the cached
	 * array.
	 */
	public static List getStringList(int pref) {
		final String[] array = getStringArray(pref);
		return new ArrayList(Arrays.asList(array));
	}

	/**
	 * Returns the cached array itself. A missing file yields an empty array that is not cached,
	 * and a count outside 0 to 499 or a short file is logged and also yields an empty array.
	 */
	public static String[] getStringArray(int pref) {
		String[] result = (String[]) prefCache.get(pref);
		if (result==null) {
			try (DataInputStream is = openInput(pref)) {
				final int size = is.readInt();
				if (size<0||size>=500) throw new IOException("Corrupt preference data");
				result = new String[size];
				for(int i=0; i<size; i++) result[i] = is.readUTF();
				prefCache.put(pref, result);
			}
			catch (FileNotFoundException e2) { result = new String[0]; }
			catch (IOException e) { App.logException(e); logWarning(tag, "Invalid preference data! " + pref); result = new String[0]; }
		}
		return result;
	}
	
	/**
	 * Boxes each stored int so the set built from it holds Integers.
	 */
	private static List getExpiredAccountIdList() {
		final int[] array = getIntArray(PREF_EXPIRED_ACCOUNTS);
		final ArrayList result = new ArrayList(array.length);
		for(int i : array) result.add(i);
		return result;
	}

	public static HashSet getExpiredAccountIds() {
		return new HashSet(getExpiredAccountIdList());
	}

	/**
	 * Same rules as getStringArray: the cached array is returned, and missing or corrupt data
	 * yields an uncached empty array.
	 */
	public static int[] getIntArray(int pref) {
		int[] result = (int[]) prefCache.get(pref);
		if (result==null) {
			try (DataInputStream is = openInput(pref)) {
				final int size = is.readInt();
				if (size<0||size>=500) throw new IOException("Corrupt preference data");
				result = new int[size];
				for(int i=0; i<size; i++) { result[i] = is.readInt(); }
				prefCache.put(pref, result);
			}
			catch (FileNotFoundException e2) { result = new int[0]; }
			catch (IOException e) { App.logException(e); logWarning(tag, "Invalid preference data! " + pref); result = new int[0]; }
		}
		return result;
	}
	
	/**
	 * A missing or unreadable file yields "" without caching it, so the next call reads the file
	 * again.
	 */
	public static String getString(int pref) {
		String result = (String) prefCache.get(pref);
		if (result==null) {
			try {
				final RandomAccessFile raf = openRandomAccess(pref, false);
				raf.seek(0);
				try {
					result = raf.readUTF();
				} catch (Exception e2) { result = null; }
				raf.close();
			} catch (FileNotFoundException e) { result=null; }
			catch (IOException e) { App.logException(e); }
			if (result==null) {
				result = "";
			}
			else {
				prefCache.put(pref, result);
			}
		}
		return result;
	}

	/**
	 * A missing or short file yields 0 uncached; otherwise the mask applied by setLongPref is
	 * undone and the value cached.
	 */
	public static long getLong(int pref) {
		Long result = (Long) prefCache.get(pref);
		if (result==null) {
			try {
				final RandomAccessFile raf = openRandomAccess(pref, false);
				raf.seek(0);
				try {
					result = raf.readLong() ^ 0x31723abc;
				} catch (Exception e2) { result=null; }
				raf.close();
			} catch (FileNotFoundException e) { result=null; }
			catch (IOException e) { App.logException(e); }
			if (result==null) {
				return 0L;
			}
			else {
				prefCache.put(pref, result);
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Changes the given array in place: byte i is XORed with (i*63)%256, so index 0 is unchanged,
	 * index 1 uses 63 and index 5 uses 59; the result is decoded with the default charset.
	 */
	private static String xorToString(byte[] payload) {
		for(int i = 0; i < payload.length; i++) payload[i] ^= ((i*63)%256);
		return new String(payload);
	}

	/**
	 * A missing or short file yields 0 without caching, so unset and stored zero read the same.
	 */
	public static int getInt(int pref) {
		Integer result = (Integer) prefCache.get(pref);
		if (result==null) {
			try {
				final RandomAccessFile raf = openRandomAccess(pref, false);
				raf.seek(0);
				try {
					result = raf.readInt();
				} catch (Exception e2) { result=null; }
				raf.close();
			} catch (FileNotFoundException e) { result=null; }
			catch (IOException e) { App.logException(e); }
			if (result==null) {
				return 0;
			}
			else {
				prefCache.put(pref, result);
				return result;
			}
		}
		return result;
	}

	public static boolean getBool(int pref) {
		return (getInt(pref)!=0);
	}
	
	/**
	 * The HashSet removes ids shared by several locations, ignored locations add nothing, and the
	 * sort lets hasCellId use binary search.
	 */
	private static void rebuildCellIds() {
		final Set cellIds = new HashSet();
		Iterator i = locations.iterator();
		KnownLocation location;
		while(i.hasNext()) {
			location = (KnownLocation) i.next();
			if (!location.isIgnored()) {
				int[] newCellIds = location.getCellIds();
				for(int i1 : newCellIds) cellIds.add(i1);
			}
		}
		final int size = cellIds.size();
		JuiceDatabase.cellIds = new int[size];
		final Integer[] cellIds0 = (Integer[]) cellIds.toArray(new Integer[size]);
		for(int pos=0; pos < size; pos++) JuiceDatabase.cellIds[pos] = cellIds0[pos];
		Arrays.sort(JuiceDatabase.cellIds);
		logVerbose(tag, "Loaded " + size + " location cell ids in total");
	}

	/**
	 * Reads ints until end of file, so a trailing partial int also just ends the read; duplicates
	 * collapse in the set and a missing file gives an empty array. With more than 400 ids, e.g.
	 * 450, the first 50 in HashSet iteration order are dropped and the file is rewritten with the
	 * 400 kept.
	 */
	private static int[] loadCellIds(File file) {
		final Set cellIdSet = new HashSet();

		try {
			final DataInputStream is = new DataInputStream(new FileInputStream(file));
			try {
				while(true) cellIdSet.add(is.readInt());
			} catch (EOFException e2) { }
			is.close();
		} catch (FileNotFoundException e2) { }
		catch (IOException e) { App.logException(e); }

		boolean overflow = false;
		int size = cellIdSet.size();
		int skip = 0;
		if (size > MAX_CELL_IDS) {
			overflow = true;
			skip = size - MAX_CELL_IDS;
			size = MAX_CELL_IDS;
			logWarning(tag, "Maximum number of cell ids exceeded! Skipping the first " + skip);
		}

		final int[] data = new int[size];
		int pos=0;
		Iterator i = cellIdSet.iterator();
		while(i.hasNext()) {
			int cellId = (Integer) i.next();
			if (skip>0) skip--;
			else data[pos++] = cellId;
		}
		
		// If we had to skip, rewrite the file
		if (overflow) saveCellIds(data, file);

		// Just to be sure
		Arrays.sort(data);
		return data;
	}

	/**
	 * cellIds is null until loadLocations has run rebuildCellIds.
	 */
	public static boolean hasCellId(int cellId) {
		return (Arrays.binarySearch(cellIds, cellId) >= 0);
	}

	public static boolean hasWimaxCellId(int cellId) {
		return (Arrays.binarySearch(wimaxCellIds, cellId) >= 0);
	}

	public static boolean hasWcdmaCellId(int cellId) {
		return (Arrays.binarySearch(wcdmaCellIds, cellId) >= 0);
	}

	public static boolean hasLteCellId(int cellId) {
		return (Arrays.binarySearch(lteCellIds, cellId) >= 0);
	}
	
	/**
	 * Overwrites the file with the array in its given order; loaders sort after reading.
	 */
	private static void saveCellIds(int[] array, File file) {
		try {
			final DataOutputStream os = new DataOutputStream(new FileOutputStream(file));
			for(int i : array) os.writeInt(i);
			os.close();
		} catch (IOException e) { App.reportException(app,e); }
	}
	
	/**
	 * New ids are appended to the file unsorted and added to a sorted copy of the array; no cap
	 * applies here, and the 400-id limit is enforced on the next loadCellIds.
	 */
	private static int[] addCellId(int cellId, int[] array, File file) {
		// Check if we should add the new cell id
		boolean exists = false;
		for(int i: array) { if (i==cellId) { exists = true; break; }}
		if (!exists) {
			// Write the new cell id to file
			try {
				final RandomAccessFile raf = new RandomAccessFile(file, "rw");
				// skipBytes stops at the end of the file, so the int is written after the last
				// stored id.
				raf.skipBytes(9999999);
				raf.writeInt(cellId);
				raf.close();
			} catch (IOException e) { App.reportException(app,e); }

			// Add the new cell id to the array
			final int[] data = new int[array.length + 1];
			System.arraycopy(array, 0, data, 0, array.length);
			data[array.length] = cellId;
			Arrays.sort(data);
			logVerbose(tag, "New cell id stored");
			return data;
		}
		return array;
	}

	/**
	 * Only when location.addCellId reports true is the location saved and the combined cell id
	 * array rebuilt.
	 */
	public static void storeNewCellId(KnownLocation location, int cellId) {
		if (location.addCellId(cellId)) {
			logDebug(tag, "Storing new cellid for network " + location.getNetworkName());
			saveLocation(location);
			rebuildCellIds();
		}
	}
	
	public static void addWcdmaCellId(int cellId) {
		wcdmaCellIds = addCellId(cellId, wcdmaCellIds, wcdmaCellIdFile);
	}

	public static void addLteCellId(int cellId) {
		lteCellIds = addCellId(cellId, lteCellIds, lteCellIdFile);
	}

	public static void addWimaxCellId(int cellId) {
		wimaxCellIds = addCellId(cellId, wimaxCellIds, wimaxCellIdFile);
	}

	/**
	 * A negative position is ignored. The file is deleted and every location reloaded from disk,
	 * so positions shift afterwards and unsaved in-memory changes to other locations are dropped.
	 */
	protected static void removeLocation(int pos) {
		if (pos<0) return;
		KnownLocation location = (KnownLocation) locations.get(pos);
		String lf = location.getFileName();
		logWarning(tag, "Removing location " + ((KnownLocation) locations.get(pos)).getNetworkName());
		File resultFile = new File(locationsDir, lf);
		boolean success = resultFile.delete();
		if (!success) logWarning(tag, "Error deleting location file!"); 
		loadLocations();
	}

	protected static boolean allLocationsTrained() {
		return locationsTrained;
	}
	
	/**
	 * Performs at most one merge per call and returns true if it did, so callers repeat it. A pair
	 * merges when network name and ignored flag match, the positions are under 1500 m apart, and
	 * one position lies inside the other's radius or both are ignored.
	 */
	private static boolean mergeLocations() {
		int count = locations.size();
		int lastPos = count - 1;
		for(int i=0; i<lastPos; i++) {
			final KnownLocation l0 = (KnownLocation) locations.get(i);
			final String n0 = l0.getNetworkName();
			for(int i2 = i + 1; i2 <= lastPos; i2++) {
				final KnownLocation l1 = (KnownLocation) locations.get(i2);
				if (!l1.getNetworkName().equals(n0)) continue;
				if (l1.isIgnored()!=l0.isIgnored()) continue;
				
				// Now check distance between centers and radi
				float dist = l0.distanceTo(l1.getPosition());
				// Written as a negation so a NaN distance is also skipped.
				if (!(dist<1500F)) continue;
				if (l0.getPosition().distanceTo(l1.getCenter())<l1.getRadius() || l1.getPosition().distanceTo(l0.getCenter())<l0.getRadius() || l0.isIgnored()) {
					// One of the locations is (almost completely within) the radius of the other, merge them
					
					// Keep the location with more data and merge the other one into it
					final KnownLocation target, merged;
					// The location with more samples absorbs the other; on a tie the earlier one,
					// l0, is kept.
					if (l1.getSampleCount()<=l0.getSampleCount()) {
						target = l0; merged = l1;
					}
					else {
						target = l1; merged = l0;
					}
					target.addPosition(merged.getPosition());

					int[] cidList = merged.getCellIds();
					for(int i3 : cidList) target.addCellId(i3);
					int[] apList = merged.getApIds();
					for(int i3 : apList) target.addApId(i3);

	                // Returning right after the removal matters: saveLocation re-sorts the list,
	                // so i and i2 would no longer point at the same entries.
	                saveLocation(target);
					File resultFile = new File(locationsDir, merged.getFileName());
					boolean success = resultFile.delete();
					if (!success) logWarning(tag, "Error deleting merged location file!");
					locations.remove(merged);
					logInfo(tag, "Merged locations for network " + n0 + ", distance " + (int)dist + "m, " + target.getApIds().length + " APs");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Converts locations stored in the previous data format.
	 */
	private static void convertLocations() {
		// Files starting with "w" or CELLID_FILE are skipped; every other file is read in the old
		// layout and written back through saveLocation, under the name the location reports.
		locations.clear();
		final File files[] = locationsDir.listFiles();
		if (files != null) {
			for (File file: files) {
				final String filename = file.getName();
				if (!filename.startsWith("w") && !filename.startsWith(CELLID_FILE)) {
					RandomAccessFile raf = null;
					try {
						raf = new RandomAccessFile(file, "r");
						final KnownLocation kl = new KnownLocation(raf);
						saveLocation(kl);
					} catch (IOException e) {
						e.printStackTrace();
						App.logException(e);
						logWarning(tag, "Invalid location data found!");
					} finally {
						try { raf.close(); } catch (Exception ignore) {}
					}
				}
			}
		}
	}

	/**
	 * Reloads every location file from disk, drops placeholder and unreadable files, merges at
	 * most four overlapping pairs, rebuilds the AP index, sorts the list and rebuilds the combined
	 * cell ids.
	 */
	protected static void loadLocations() {
		logDebug(tag, "Loading known WiFi locations");
		locations.clear();
		
		// Stays true only if no non-ignored location loaded below is untrained.
		locationsTrained = true; // Assume all locations are trained
		final File files[] = locationsDir.listFiles();
		if (files != null) {
			for (File file: files) {
				final String filename = file.getName();
				if (!filename.startsWith("w") && !filename.startsWith(CELLID_FILE)) {
					try {
						KnownLocation kl = new KnownLocation(file);
						logVerbose(tag, "Loaded location " + kl.getNetworkName() + ", " + kl.getApIds().length + " APs, " + kl.getCellIds().length + " cell ids");
						if (!(kl.getFileName().equals(UNAVAILABLE) || kl.getNetworkName().equals(UNAVAILABLE))) {
							locations.add(kl);
						
							// Check if the location is trained
							if (!kl.isIgnored() && !kl.isTrained()) {
								locationsTrained = false;
								logVerbose(tag, "Location isn't fully trained yet");
							}
						}
						else {
							// Placeholder entries are removed from disk so they are not read
							// again.
							file.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
						App.logException(e);
						logWarning(tag, "Invalid location data found!");
						logWarning(tag, "Location " + file.getName() + " deleted");
						// Unreadable files are deleted so the same error does not repeat on every
						// load.
						file.delete();
					}
				}
			}
		}
		
		// Check if we can merge locations
		if (mergeLocations() && mergeLocations() && mergeLocations()) mergeLocations();

		// Create a list
		locationsByAp.clear();
		// The index is built after the merges, so merged-away locations are absent; an AP already
		// claimed keeps its first location and only logs an error.
		Iterator i0 = locations.iterator();
		KnownLocation location;
		while(i0.hasNext()) {
			location = (KnownLocation) i0.next();
			int[] aps = location.getApIds();
			for(int apId : aps) {
				if (locationsByAp.containsKey(apId)) {
					logError(tag, "Found multiple locations for AP entry!");
				}
				else {
					locationsByAp.put(apId, location);
				}
			}
		}

		// Sorted before the cell ids are rebuilt; rebuildCellIds does not depend on order, but
		// callers indexing getLocations do.
		Collections.sort(locations);
		rebuildCellIds();
	}
	
	/**
	 * Uses KnownLocation's natural ordering, the same order loadLocations and saveLocation leave.
	 */
	public static void sortLocations() {
		Collections.sort(locations);
	}

	/**
	 * Returns the live list, which loads clear and refill and saves re-sort, so positions held
	 * across those calls may point elsewhere.
	 */
	public static List getLocations() {
		return locations;
	}
	
	/**
	 * Out-of-range positions give null instead of throwing.
	 */
	public static KnownLocation getLocation(int pos) {
		return pos >= 0 && pos < locations.size() ? (KnownLocation) locations.get(pos) : null;
	}
	
	/**
	 * Looks up by String.hashCode of the AP name, so two names with equal hashes share an entry.
	 */
	public static KnownLocation findLocationByApHash(String apName) {
		return (KnownLocation) locationsByAp.get(apName.hashCode());
	}

	/**
	 * Writes to the file named by the location and re-sorts the list whether or not the write
	 * succeeded; returns false on an IOException.
	 */
	protected static boolean saveLocation(KnownLocation location) {
		boolean result = false;
		try {
			location.save(new File(locationsDir, location.getFileName()));
			result = true;
			logDebug(tag, "Updated location " + location.getNetworkName());
		} catch (IOException e) {  App.logException(e);
		}
		Collections.sort(locations);
		return result;
	}

	/**
	 * Keeps the in-memory time and the file's modification time equal.
	 */
	protected static void setLocationTime(KnownLocation location, long time) {
		location.lastModified = time;
		new File(locationsDir, location.getFileName()).setLastModified(time);
	}

	/**
	 * Reads a count, then per account its authority, account name and type, sync interval and app
	 * hashes. A missing store gives no accounts; a read error keeps those read so far. lastSync
	 * comes from the modification time of a per-account file at getPrefPath(account.id), created
	 * empty with lastSync 0 when missing.
	 */
	private static void loadSyncAccounts() {
		syncAccounts.clear();
		try (DataInputStream is = openInput(PREF_SYNC_ACCOUNTS)) {
			int size = is.readInt();
			for(int i=0; i<size; i++) {
				String syncName = is.readUTF();
				String accountName = is.readUTF();
				String accountType = is.readUTF();
				long syncTime = is.readLong();
				int appHashes[];
				int appHashCount = is.readInt();
				appHashes = new int[appHashCount];
				for(int i0 = 0; i0 < appHashCount; i0++) appHashes[i0] = is.readInt();

				SyncAccount account = new SyncAccount(syncName, new Account(accountName, accountType), syncTime, appHashes);
				File file = new File(getPrefPath(account.id));
				if (!file.exists()) { file.createNewFile(); account.lastSync = 0; } else { account.lastSync = file.lastModified(); }
				JuiceDatabase.syncAccounts.add(account);
			}
			logDebug(tag, "Loaded " + size + " sync accounts");;
		} catch (FileNotFoundException e2) {
		} catch (IOException e) {
			App.logException(e);
		}
		syncAccountsByApp.clear();
		Iterator i0 = syncAccounts.iterator();
		SyncAccount account;
		while(i0.hasNext()) {
			account = (SyncAccount) i0.next();
			// Accounts with no positive syncTime are loaded but not bound to any app.
			if (account.interval<=0) continue;
			// An account listing the same hash twice appears twice in that app's array.
			for(int appHash : account.appHashes) {
				final SyncAccount[] values = (SyncAccount[]) syncAccountsByApp.get(appHash);
				if (values == null) {
					syncAccountsByApp.put(appHash, new SyncAccount[]{account});
				}
				else {
					// Each addition copies the array one element larger, keeping accounts in list
					// order per app.
					final int size = values.length;
					SyncAccount[] newValues = new SyncAccount[size + 1];
					System.arraycopy(values, 0, newValues, 0, size);
					newValues[size] = account;
					syncAccountsByApp.put(appHash, newValues);
				}
			}
		}
		Set appHashes = syncAccountsByApp.keySet();
		int size = appHashes.size();
		syncAccountIds = new int[size];
		i0 = appHashes.iterator();
		for(int i = 0; i<size; i++) syncAccountIds[i] = (Integer)i0.next();
		// Sorted hashes of the apps that have at least one active sync account.
		Arrays.sort(syncAccountIds);
	}

	/**
	 * Returns null for an app with no bound account.
	 */
	protected static SyncAccount[] getSyncAccountsForApp(int appHash) {
		return (SyncAccount[]) syncAccountsByApp.get(appHash);
	}

	protected static int[] getSyncAccountIds() {
		return syncAccountIds;
	}

	protected static List getSyncAccounts() {
		return syncAccounts;
	}

	/**
	 * Sorts the caller's array in place, as the binary search needs; the result keeps the order of
	 * syncAccounts.
	 */
	protected static List findSyncAccounts(int[] accountIds) {
		Arrays.sort(accountIds);
		final List result = new ArrayList();
		Iterator i = syncAccounts.iterator();
		SyncAccount syncAccount;
		while(i.hasNext()) {
			syncAccount = (SyncAccount) i.next();
			if (Arrays.binarySearch(accountIds, syncAccount.id)>= 0) result.add(syncAccount);
		}
		return result;
	}

	/**
	 * The interval is written in the slot that loadSyncAccounts reads as the sync time; lastSync
	 * is not stored here but kept in each account's file time. The reload runs even after a failed
	 * write, so the cache always matches the file as it stands.
	 */
	protected static boolean saveSyncAccounts(List accounts) {
		boolean result = false;
		try {
			final DataOutputStream os = openOutput(PREF_SYNC_ACCOUNTS);
			os.writeInt(accounts.size());
			Iterator i = accounts.iterator();
			SyncAccount account;
			while(i.hasNext()) {
				account = (SyncAccount) i.next();
				os.writeUTF(account.authority);
				os.writeUTF(account.account.name);
				os.writeUTF(account.account.type);
				os.writeLong(account.interval);
				os.writeInt(account.appHashes.length);
				for(int j : account.appHashes) os.writeInt(j);
			}
			os.close();
			result = true;
			logDebug(tag, "Stored " + accounts.size() + " sync accounts");
		} catch (IOException e) { App.logException(e);
		}
		loadSyncAccounts();
		return result;
	}

	/**
	 * loadSyncAccounts reads this file time back as lastSync.
	 */
	protected static void setSyncAccountTime(SyncAccount account, long time) {
		account.lastSync = time;
		new File(getPrefPath(account.id)).setLastModified(time);
	}

	/**
	 * Names longer than 4 characters keep their first 4 followed by "***", so a 10-character name
	 * becomes 7 characters; shorter names pass unchanged.
	 */
	protected static String maskAccountName(String accountName) {
		if (accountName.length() > 4 ) return accountName.substring(0, 4) + "***"; 
		else return accountName;
	}

	// Stats methods
	private static long[] statBuffer = new long[16];
	/**
	 * Number of longs buffered, stored as pairs of a signed stat id and a time.
	 */
	private static int statBufferPos = 0;
	/**
	 * Midnight of the day initialize ran, in epoch milliseconds.
	 */
	private static long baseTime;

	/**
	 * Ids start at 1 so the sign can mark begin and end; an id of 0 marks a skipped pair in
	 * calculateStats.
	 */
	protected static int statData = 1;
	protected static int statWifi = 2;
	protected static int stat3g = 3;
	protected static int statScreen = 4;
	protected static int statCpu = 5;
	protected static int statCharging = 6;
	protected static int stat4g = 7;
	protected static int statProcessing = 8;
	protected static int statOffline = 9;
	protected static int statAirplane = 10;
	protected static int statAux = 11;
	/**
	 * Bounds the arrays in calculateStats and the range of valid ids, 1 to 11.
	 */
	private static int statCount = 12;
	
	/**
	 * Appends one pair, positive id for begin and negative for end; beginning Wi-Fi at time t
	 * buffers [2, t].
	 */
	public static void recordStatEvent(int stat, boolean begin, long time) {
		statBuffer[statBufferPos] = begin ? stat : -stat;
		statBufferPos++;
		statBuffer[statBufferPos++] = time;
		// The flush threshold keeps the buffer bounded: at most 12 longs are held after an event,
		// and flushing resets the count even when the write fails.
		if (statBufferPos > 11) flushStats();
	}

	/**
	 * Appends a begin pair whose time slot holds end - start and an end pair at end; with at most
	 * 11 longs buffered before, the four added fit in the 16-slot buffer.
	 */
	public static void recordStatRange(int stat, long start, long end) {
		statBuffer[statBufferPos++] = stat;
		statBuffer[statBufferPos++] = end - start;
		statBuffer[statBufferPos++] = -stat;
		statBuffer[statBufferPos++] = end;
		if (statBufferPos > 11) flushStats();
	}

	/**
	 * Writes at the file pointer, which initialize and calculateStats leave at the end of the
	 * file; one or zero longs do not form a pair.
	 */
	protected static void flushStats() {
		if (statBufferPos <= 1) return;
		int i;
		logVerbose(tag, "Writing stats buffers: " + statBufferPos);
		try {
			for(i=0;i<statBufferPos;i++) statsAccess.writeLong(statBuffer[i]);
		} catch (IOException e) { App.reportException(app,e); }
		// Reset even after a failed write, so those events are dropped rather than written twice.
		statBufferPos=0;
	}

	/**
	 * Runs at most once per 30 minutes. Scans the last 48 hours of pairs, sums the time each stat
	 * was on, weights each sum as a share of the range and stores 100 plus the total as the score;
	 * with under 4 hours of data it stores 100.
	 */
	public static void calculateStats() {
		flushStats();

		// Check if stats need calculating
		final long now = System.currentTimeMillis();
		// With a last run at T, calls before T + 1,800,000 ms return at once.
		if (getLong(PREF_STATS_UPDATE) + (30*60*1000) > now) return;
		// Stored before the scan, so a failed scan still waits 30 minutes before retrying.
		setLongPref(PREF_STATS_UPDATE, now);

		try {
			logDebug(tag, "Calculating stats");

			statsAccess.seek(0);

			// Initialize arrays for start times, durations and start status
			final long startTime = now - STATS_RANGE;
			boolean[] start = new boolean[statCount];
			long[] timings = new long[statCount];
			long[] values = new long[statCount];
			for(int i=0;i<statCount;i++) {
				start[i] = false;
				timings[i] = startTime;
				values[i] = 0;
			}

			long pos = 0;
			long firstTime = now;
			try {
				// Find the starting position
				do {
					// Reads ids and times alike until a value reaches startTime; ids and durations
					// are far below any recent epoch time, so the first match is a time field. An
					// empty file hits end of file here, leaving firstTime at now.
					firstTime = statsAccess.readLong();
				} while(firstTime<startTime);
				// Steps back over that time and the id before it; a time ending at byte 40 gives
				// pos 24.
				pos = statsAccess.getFilePointer() - 16;
				statsAccess.seek(pos); // Back to the stat id of the first pair in range
				
				// Start reading data pairs, add or store to the values
				while(true) {
					int stat = (int) statsAccess.readLong();
					// An id of 12 or more in magnitude closes all open intervals without counting
					// them.
					if (Math.abs(stat)>=statCount) {
						logVerbose(tag, "Invalid stat data found! Skipping:" + stat);
						// Make a break here
						for(int i=0;i<statCount;i++) start[i]=false;
						continue;
					}
					boolean on = (stat>0);
					if (!on) stat=-stat;
					long time;
					while(true) {
						time = statsAccess.readLong();
						// Timings before the start of the range are invalid
						if (time<firstTime) {
							logVerbose(tag, "Invalid stat timing found! Skipping: " + time + ", position:" + statsAccess.getFilePointer());
							stat = 0;
							continue;
						}

						break;
					}
					
					// A begin while closed records the start; an end while open adds the duration.
					// A repeated begin keeps the first start, an end while closed is ignored, and
					// an interval still open at end of file is not counted.
					if (stat > 0) {
						if (start[stat]) {
							if (!on) {
								start[stat] = false;
								values[stat] += (time - timings[stat]);
							}
						}
						else if (on) {
							start[stat] = true;
							timings[stat] = time;
						}
					}
					else {
						logVerbose(tag, "Invalid stat: " + stat);
					}
				}

			} catch (EOFException e) {
				// End of file is the normal exit; the pointer returns to the end so later appends
				// follow the data.
				statsAccess.seek(statsAccess.length());
				// Time from the first in-range event to now.
				long range = now - firstTime;

				logDebug(tag, "Stats range: " + range / (60*1000) + "m, total processing: " + values[statProcessing] / 1000 + "s");
				logDebug(tag, "Offline: " + values[statOffline] / (60*1000) + "m, data " + values[statData] / (60*1000) + "m, wifi " + values[statWifi] / (60*1000) + "m");
				
				// We don't use stats if there hasn't been enough data
				if (range < STATS_MIN_RANGE) {
					// Less than 4 hours of data scores a fixed 100.
					setIntPref(PREF_JUICE_SCORE, 100);
				}
				else {
					// Calculate stats: total charging status, data use, wi-fi and radio status, sleep
					values[statProcessing] = values[statProcessing] * 25 / range;
					// Processing uses the full range, the rest use range minus charging time. With
					// a 10 h range, 2 h charging and 4 h Wi-Fi, Wi-Fi scores 14,400,000 * 35 /
					// 28,800,000 = 17 after integer division.
					range -= values[statCharging];
					values[statData] = values[statData] * 15 / range;
					values[statWifi] = values[statWifi] * 35 / range;
					values[statScreen] = values[statScreen] * 80 / range;
					values[statCpu] = values[statCpu] * 20 / range;
					values[stat3g] = values[stat3g] * 35 / range;
					values[stat4g] = values[stat4g] * 35 / range;
					values[statAirplane] = values[statAirplane] * 45 / range;
					values[statOffline] = values[statOffline] * 80 / range;
					
					// Processing is the only weighted term subtracted.
					final int score = 100 + (int) (values[statData] + values[statWifi] + values[statScreen] + values[statCpu] + values[stat4g] + values[stat3g] - values[statProcessing] + values[statOffline] + values[statAirplane]);

					// A score outside 90 to 700 or a range over 48 hours clears the stats file and
					// stores 100.
					if (score < 90 || score > 700 || range > 48 * 60 * 60 * 1000) {
						logWarning(tag, "Stats file corrupt or empty, deleted.");
						statsAccess.setLength(0);
						statsAccess.seek(0);
						setIntPref(PREF_JUICE_SCORE, 100);
						return;
					} else {
						logDebug(tag, "Stats for the last 48 hours: " + score + "% (processing " + values[statProcessing] + "%) (offline " + values[statOffline] + "% data " + values[statData] + "% wifi " + values[statWifi] + "% screen " + values[statScreen] + "% cpu " + values[statCpu] + "% 4g " + values[stat4g] + "% 3g " + values[stat3g] + "% airplane " + values[statAirplane] + "%)");
						setIntPref(PREF_JUICE_SCORE, score);

						// Trim the stats file
						if (pos >= 2048) {
							// When the first in-range pair starts 2048 or more bytes in, the bytes
							// from there on are copied to the start and the file cut, so older
							// data is dropped.
							logDebug(tag, "Trimming the stats file by " + pos + " bytes");
							statsAccess.seek(pos);
							final byte[] data = new byte[(int) (statsAccess.length() - pos)];
							statsAccess.readFully(data);
							statsAccess.setLength(0);
							statsAccess.seek(0);
							statsAccess.write(data);
							logDebug(tag, "Stats file length " + data.length);
							statsAccess.seek(statsAccess.length());
						}
						return;
					}
				}
			}
		} catch (IOException e) { App.logException(e);
		}
	}
	
	// Log methods
	public static void loadLogEnabled() {
		// Call after PREF_LOG_ENABLED changes so logVerbose and logDebug follow it.
		logEnabled = getBool(PREF_LOG_ENABLED);
	}
	
	public static CharSequence getLog(int lines, boolean showVerbose) {
		
		return readLogTail(lines, showVerbose);
	}
	
	public static File getLogFile() {
		return logFile;
	}

	/**
	 * 14,400,000 ms.
	 */
	private static final long STATS_MIN_RANGE = 4*60*60*1000; // Minimum 4 hours
	/**
	 * 172,800,000 ms.
	 */
	private static final long STATS_RANGE = 48*60*60*1000; // Calculate within the last 48 hours
	/**
	 * Shared by elapsedTimestamp and elapsedClock; each returns a separate string, so the builder
	 * can be reset on the next call.
	 */
	private static final StringBuilder timeBuilder = new StringBuilder();
	
	/**
	 * Keeps the last lastLines lines in a ring buffer and returns them newest first; lastLines
	 * must be at least 1. With lastLines 3 and lines A to E, the buffer ends as [D, E, C] with pos
	 * 2 and the output is E, D, C. Lines containing "<i>", both verbose and debug, are dropped
	 * unless showVerbose is set.
	 */
	private static CharSequence readLogTail(int lastLines, boolean showVerbose) {
		String s = "File not found!";
		try {
			logWriter.flush();
			BufferedReader r = new BufferedReader(new FileReader(logFile), 8192);
			
			String l;
			int pos = 0, total = 0, maxLines = lastLines;
			String[] log = new String[maxLines];
			while (true) {
				l = r.readLine();
				if (l == null) break;
				if (showVerbose || !l.contains("<i>")) {
					log[pos++] = l; total++; if (pos == maxLines) pos = 0;
				}
			}
			r.close();
			
			StringBuilder sb = new StringBuilder(maxLines * 50);
			for(int i = pos - 1; i >=0; i--) sb.append(log[i]).append('\n');
			if (total >= maxLines) for(int i = maxLines - 1; i >= pos; i--) sb.append(log[i]).append('\n');
			
			// fromHtml renders the <i>, <b> and <br> tags; the '\n' characters count as
			// whitespace, so the line breaks come from <br>.
			return Html.fromHtml(sb.toString());
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) { s = "Error reading the log!"; }
		
		// A missing log returns "File not found!"; other read errors return a different message.
		return s;
	}

	/**
	 * Counts tenths of a second since baseTime; 3,723,450 ms gives 37234 tenths and prints
	 * "01:02:03.4". Hours wrap at 24.
	 */
	private static String elapsedTimestamp() {
		long l = (System.currentTimeMillis() - baseTime) / 100;
		long fraction = l % 10; l = l / 10;
		long seconds = l % 60; l = l / 60;
		long minutes = l % 60; l = l / 60;
		long hours = (l % 24 );

		timeBuilder.setLength(0);
		return timeBuilder.append(hours<10?"0":"").append(hours).append(":")
			.append(minutes<10?"0":"").append(minutes).append(":").append(seconds<10?"0":"").append(seconds)
			.append(".").append(fraction).toString();
	}

	/**
	 * Whole minutes since baseTime as hours and minutes; 3,723,450 ms gives 62 minutes and
	 * "01:02".
	 */
	private static String elapsedClock() {
		long l = (System.currentTimeMillis() - baseTime) / 60000;;
		long minutes = l % 60; l = l / 60;
		long hours = l % 24;

		timeBuilder.setLength(0);
		return timeBuilder.append(hours<10?"0":"").append(hours).append(":")
			.append(minutes<10?"0":"").append(minutes).toString();
	}

	/**
	 * Only when logEnabled; the eight dots and <i> tags set these lines apart, and a write error
	 * is dropped silently.
	 */
	public static void logVerbose(String tag0, String text) {
		if (logEnabled) {
			Log.v(tag0, text);
			try {
				logWriter.append(elapsedTimestamp()).append("   ........<i>").append(text).append("</i><br>\n");
			} catch (IOException e) {	}
		}
	}

	/**
	 * Four dots instead of eight; also wrapped in <i>, so readLogTail hides these unless
	 * showVerbose is set.
	 */
	public static void logDebug(String tag0, String text) {
		if (logEnabled) {
			Log.d(tag0, text);
			try {
				logWriter.append(elapsedTimestamp()).append("   ....<i>").append(text).append("</i><br>\n");
			} catch (IOException e) {
				App.reportException(app,e);
			}
		}
	}
	
	/**
	 * Forces buffered lines into the file without closing the writer.
	 */
	protected static void flushLog() {
		try {
			logWriter.flush();
		} catch (IOException e) { }
	}

	/**
	 * Written whenever called, with minute precision, regardless of logEnabled.
	 */
	public static void logInfo(String tag0, String text) {
		Log.i(tag0, text);
		try {
			logWriter.append(elapsedClock()).append("   ").append(text).append("<br>\n");
		} catch (IOException e) {
			App.reportException(app,e);
		}
	}
	
	/**
	 * A null text becomes "[null]"; the file line is written only when App.DEBUG is set, while the
	 * system log always gets it.
	 */
	public static void logWarning(String tag0, String text) {
		if (text == null) text = "[null]";
		Log.w(tag0, text);
		if (App.DEBUG)
			try {
				logWriter.append(elapsedClock()).append("   <b>WARNING </b>").append(text).append("<br>\n");
			} catch (IOException e) {
				App.reportException(app,e);
			}
	}

	/**
	 * Same rules as logWarning, with the whole message in bold.
	 */
	public static void logError(String tag0, String text) {
		if (text==null) text = "[null]";
		Log.e(tag0, text);
		if (App.DEBUG)
			try {
				logWriter.append(elapsedClock()).append("   <b>ERROR   ").append(text).append("</b><br>\n");
			} catch (IOException e) {
				App.reportException(app,e);
			}
	}
	
	/**
	 * The payload array is changed in place by xorToString.
	 */
	public static void logEncodedInfo(String tag0, byte[] payload) {
		logInfo(tag0, xorToString(payload));
	}

	public static void logEncodedWarning(String tag0, byte[] payload) {
		logWarning(tag0, xorToString(payload));
	}

	public static void logEncodedError(String tag0, byte[] payload) {
		logError(tag0, xorToString(payload));
	}
	
	/**
	 * If closing the log writer throws, the stats file is not closed.
	 */
	public static void closeDatabase() {
		logInfo(tag, "Closing database");
		try {
			logWriter.close();
			statsAccess.close();
		} catch (IOException e) {
			App.reportException(app,e);
		}
	}

	/**
	 * Keeps about the last 100,000 bytes. For a 130,000-byte file it skips 30,000 bytes, then
	 * drops the rest of that line so the tail starts at a line break, reads the remainder and
	 * overwrites the file; a file of 100,000 bytes or less is rewritten whole.
	 */
	private static void loadLogTail(File logFile) {
		try {
			final FileInputStream fis = new FileInputStream(logFile);
			final BufferedInputStream bis = new BufferedInputStream(fis, 8192);;
			final int available = fis.available();
			final long skip = Math.max(0, available - 100000);
			bis.skip(skip);

			// Find the first line feed
			while(skip > 0) {
				int c = bis.read();
				if (c == 0x0A || c == -1) break;
			}
			
			final byte[] data = new byte[100000];
			int size = bis.read(data);
			bis.close();
			
			if (size>0) {
				final FileOutputStream os = new FileOutputStream(logFile);
				os.write(data, 0, size);
				os.close();
			}
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			App.logException(e);
		}
	}
	
	static {
		// Created at class load so the caches exist before initialize fills them; TreeMap keeps
		// the Integer keys sorted.
		prefCache = new TreeMap();
		
		syncAccounts = new ArrayList();
		syncAccountsByApp = new TreeMap();
		
		locations = new ArrayList();
		locationsByAp = new TreeMap();
	}

	// Other names the callers use for the members above (Prefs and Utils are this class too)
	protected static final int STAT_DATA = statData, STAT_WIFI = statWifi, STAT_CPU = statCpu, STAT_WIMAX = stat4g;
	/**
	 * Declared after the stat ids, so static initialization copies their set values;
	 * STAT_MODE_SWITCH holds 3 and STAT_BLUETOOTH holds 11.
	 */
	protected static final int STAT_AIRPLANE = statAirplane, STAT_MODE_SWITCH = stat3g, STAT_BLUETOOTH = statAux;
	protected static final int statNoNetwork = statOffline;

	/**
	 * Each forwards unchanged. The overload picks the stored format by the argument's static type,
	 * so put(k, 5L) stores a masked long read by getLong while put(k, 5) stores an int read by
	 * getInt.
	 */
	public static void put(int pref, Integer value) { setIntPref(pref, value); }
	public static void put(int pref, Long value) { setLongPref(pref, value); }
	public static void put(int pref, String value) { setStringPref(pref, value); }
	public static void put(int pref, boolean value) { setBoolPref(pref, value); }
	public static void set(int pref, Integer value) { setIntPref(pref, value); }
	public static void set(int pref, Long value) { setLongPref(pref, value); }
	public static void set(int pref, String value) { setStringPref(pref, value); }
	public static void set(int pref, String[] value) { setStringArrayPref(pref, value); }
	public static void setPref(int pref, Integer value) { setIntPref(pref, value); }
	public static void setPref(int pref, Long value) { setLongPref(pref, value); }
	public static void setFlag(int pref, boolean value) { setBoolPref(pref, value); }
	public static void putBoolean(int pref, boolean value) { setBoolPref(pref, value); }
	public static void putInts(int pref, int[] value) { setIntArrayPref(pref, value); }
	public static void putIntList(int pref, List intList) { setIntListPref(pref, intList); }
	public static boolean getBoolean(int pref) { return getBool(pref); }
	public static int[] getInts(int pref) { return getIntArray(pref); }
	public static String[] getStrings(int pref) { return getStringArray(pref); }
	public static HashSet getExpiredAccounts() { return getExpiredAccountIds(); }
	public static void putExpiredAccounts(Set accountIds) { setExpiredAccountIds(accountIds); }

	/**
	 * Each forwards to the logger of matching level, with the same enabling rules.
	 */
	public static void verbose(String tag0, String text) { logVerbose(tag0, text); }
	public static void debug(String tag0, String text) { logDebug(tag0, text); }
	public static void info(String tag0, String text) { logInfo(tag0, text); }
	public static void warn(String tag0, String text) { logWarning(tag0, text); }
	public static void error(String tag0, String text) { logError(tag0, text); }
	/**
	 * The payload is changed in place on the way to logInfo.
	 */
	public static void logBytes(String tag0, byte[] payload) { logEncodedInfo(tag0, payload); }

	/**
	 * Same buffering and flush threshold as recordStatEvent.
	 */
	public static void recordToggle(int stat, boolean begin, long time) { recordStatEvent(stat, begin, time); }

	/**
	 * Returns null for an app with no bound account.
	 */
	protected static SyncAccount[] getAppSyncAccounts(int appHash) { return getSyncAccountsForApp(appHash); }
	protected static int[] getSyncAppHashes() { return getSyncAccountIds(); }
	protected static void markSynced(SyncAccount account, long time) { setSyncAccountTime(account, time); }
	protected static String maskName(String accountName) { return maskAccountName(accountName); }

	/**
	 * Each relies on its sorted array being loaded by initialize or reloadStore.
	 */
	public static boolean isKnownCell(int cellId) { return hasCellId(cellId); }
	public static boolean isKnownWimaxCell(int cellId) { return hasWimaxCellId(cellId); }
	public static boolean isKnownWcdmaCell(int cellId) { return hasWcdmaCellId(cellId); }
	public static boolean isKnownLteCell(int cellId) { return hasLteCellId(cellId); }
	public static KnownLocation findLocation(String apName) { return findLocationByApHash(apName); }
	protected static void markLocationVisited(KnownLocation location, long time) { setLocationTime(location, time); }
	// A reload rebuilds the merge, the AP index, the cell ids of non-ignored locations and the
	// trained flag after a location has changed.
	protected static void refreshLocations() { loadLocations(); }

	/**
	 * Puts the debug log switch in force once its checkbox has flipped it.
	 */
	public static void toggleDebugLog() {
		// Re-reads PREF_LOG_ENABLED, so the new value must already be stored when this runs.
		loadLogEnabled();
	}

	/**
	 * Re-reads everything cached from the store, after SettingsBackup replaced its files.
	 */
	protected static void reloadStore() {
		// The cache is cleared first so the reloads below read the replaced files; the cell id
		// arrays load before loadLocations rebuilds the combined array. The log writer and stats
		// file stay open as they were.
		clearPrefCache();
		loadLogEnabled();
		wimaxCellIds = loadCellIds(wimaxCellIdFile);
		wcdmaCellIds = loadCellIds(wcdmaCellIdFile);
		lteCellIds = loadCellIds(lteCellIdFile);
		loadLocations();
		loadSyncAccounts();
	}
}
