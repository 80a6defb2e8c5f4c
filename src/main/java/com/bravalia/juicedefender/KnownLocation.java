package com.bravalia.juicedefender;

import android.location.Location;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A learned Wi-Fi network location, one file each in JuiceDatabase's locations directory (named
 * by the key, the BSSID it was learned at). The centre is the cell-based fix taken at the
 * network, the position the mean of its Wi-Fi fixes. range is how far from the centre
 * a network fix still counts as "at this network"; it is also the centre's accuracy, so the
 * centre is the circle that the map shows and edits (getLocation). Training counts fixes taken
 * while connected (hits) and fixes away from it (misses).
 */
final class KnownLocation implements Comparable<KnownLocation> {
	private static final int TRAINING_HITS = 10;
	private static final int TRAINING_MISSES = 10;
	private static final long HIT_TIME = 15 * 60 * 1000; // Connected time that counts as one hit
	private static final int MAX_SAMPLES = 20;

	private String name, key;
	private int[] apIds, cellIds;
	private Location center, position;
	private Location[] samples;
	private int hits, misses;
	private boolean ignored;
	boolean keepEnabled;
	float range; // In metres
	float cellRadius; // Mean accuracy of the cell fixes
	float distance; // Mean distance of the cell fixes from the centre
	long lastModified;

	KnownLocation(Location cell, Location wifi, String key, String name) {
		this.name = name;
		this.key = key;
		apIds = new int[] { key.hashCode() };
		cellIds = new int[0];
		center = new Location(cell);
		cellRadius = cell.getAccuracy();
		position = new Location(wifi);
		samples = new Location[] { new Location(wifi) };
		updateRange();
		lastModified = System.currentTimeMillis();
	}

	KnownLocation(File file) throws IOException {
		final DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			read(is);
		} finally {
			is.close();
		}
		lastModified = file.lastModified();
	}

	/**
	 * The previous format's layout is not known; it is read as the current one.
	 */
	KnownLocation(RandomAccessFile raf) throws IOException {
		read(raf);
	}

	private void read(DataInput in) throws IOException {
		name = in.readUTF();
		key = in.readUTF();
		ignored = in.readBoolean();
		keepEnabled = in.readBoolean();
		hits = in.readInt();
		misses = in.readInt();
		range = in.readFloat();
		cellRadius = in.readFloat();
		distance = in.readFloat();
		center = readLocation(in);
		position = readLocation(in);
		samples = new Location[readCount(in)];
		for (int i = 0; i < samples.length; i++) samples[i] = readLocation(in);
		apIds = readInts(in);
		cellIds = readInts(in);
	}

	private static int readCount(DataInput in) throws IOException {
		final int size = in.readInt();
		if (size < 0 || size >= 500) throw new IOException("Corrupt location data");
		return size;
	}

	private static int[] readInts(DataInput in) throws IOException {
		final int[] result = new int[readCount(in)];
		for (int i = 0; i < result.length; i++) result[i] = in.readInt();
		return result;
	}

	private static Location readLocation(DataInput in) throws IOException {
		final Location l = new Location(in.readUTF());
		l.setLatitude(in.readDouble());
		l.setLongitude(in.readDouble());
		l.setAccuracy(in.readFloat());
		l.setTime(in.readLong());
		return l;
	}

	private static void writeLocation(DataOutputStream os, Location l) throws IOException {
		os.writeUTF(l.getProvider());
		os.writeDouble(l.getLatitude());
		os.writeDouble(l.getLongitude());
		os.writeFloat(l.getAccuracy());
		os.writeLong(l.getTime());
	}

	void save(File file) throws IOException {
		final DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			os.writeUTF(name);
			os.writeUTF(key);
			os.writeBoolean(ignored);
			os.writeBoolean(keepEnabled);
			os.writeInt(hits);
			os.writeInt(misses);
			os.writeFloat(range);
			os.writeFloat(cellRadius);
			os.writeFloat(distance);
			writeLocation(os, center);
			writeLocation(os, position);
			os.writeInt(samples.length);
			for (Location l : samples) writeLocation(os, l);
			os.writeInt(apIds.length);
			for (int i : apIds) os.writeInt(i);
			os.writeInt(cellIds.length);
			for (int i : cellIds) os.writeInt(i);
		} finally {
			os.close();
		}
	}

	@Override
	public int compareTo(KnownLocation other) {
		final int result = name.compareToIgnoreCase(other.name);
		return result != 0 ? result : key.compareTo(other.key);
	}

	String getNetworkName() {
		return name;
	}

	String getName() {
		return getNetworkName();
	}

	String getKey() {
		return key;
	}

	String getAddress() {
		return getKey();
	}

	String getFileName() {
		return key;
	}

	boolean isIgnored() {
		return ignored;
	}

	boolean isDisabled() {
		return isIgnored();
	}

	void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	int[] getApIds() {
		return apIds;
	}

	void addApId(int apId) {
		for (int i : apIds) if (i == apId) return;
		final int[] data = new int[apIds.length + 1];
		System.arraycopy(apIds, 0, data, 0, apIds.length);
		data[apIds.length] = apId;
		apIds = data;
	}

	int[] getCellIds() {
		return cellIds;
	}

	/**
	 * Returns true when the cell id is new.
	 */
	boolean addCellId(int cellId) {
		for (int i : cellIds) if (i == cellId) return false;
		final int[] data = new int[cellIds.length + 1];
		System.arraycopy(cellIds, 0, data, 0, cellIds.length);
		data[cellIds.length] = cellId;
		cellIds = data;
		return true;
	}

	/**
	 * Distance from the centre.
	 */
	float distanceTo(Location l) {
		return center.distanceTo(l);
	}

	Location getCenter() {
		return center;
	}

	Location getPosition() {
		return position;
	}

	Location getWifiLocation() {
		return getPosition();
	}

	Location getLocation() {
		return getCenter();
	}

	float getRadius() {
		return range;
	}

	float getRange() {
		return getRadius();
	}

	Location[] getSamples() {
		return samples;
	}

	int getSampleCount() {
		return samples.length;
	}

	/**
	 * The range as the circle shows it now (it may have been edited on the map).
	 */
	float readCurrent() {
		return center.getAccuracy();
	}

	/**
	 * The range the fixes give: the Wi-Fi accuracy, or twice the mean distance of the cell fixes
	 * from the centre when that is wider.
	 */
	private void updateRange() {
		range = Math.max(position.getAccuracy(), distance * 2);
		center.setAccuracy(range);
	}

	/**
	 * Keeps the position as it is now (e.g. edited on the map) as the only sample, so later Wi-Fi
	 * fixes are averaged with it rather than with the older ones.
	 */
	void stopSampling() {
		samples = new Location[] { new Location(position) };
	}

	/**
	 * Adds a Wi-Fi fix; the position is the mean of the last MAX_SAMPLES fixes.
	 */
	boolean updateWifiLocation(Location l) {
		final int keep = Math.min(samples.length, MAX_SAMPLES - 1);
		final Location[] data = new Location[keep + 1];
		System.arraycopy(samples, samples.length - keep, data, 0, keep);
		data[keep] = new Location(l);
		samples = data;
		double lat = 0, lon = 0;
		float accuracy = 0;
		for (Location s : samples) {
			lat += s.getLatitude();
			lon += s.getLongitude();
			accuracy += s.getAccuracy();
		}
		position.setLatitude(lat / samples.length);
		position.setLongitude(lon / samples.length);
		position.setAccuracy(accuracy / samples.length);
		position.setTime(l.getTime());
		updateRange();
		return true;
	}

	void addPosition(Location l) {
		updateWifiLocation(l);
	}

	/**
	 * The first cell fix replaces the Wi-Fi fix that the centre starts as; later ones move the
	 * centre a quarter of the way. Returns false for a fix equal to the centre.
	 */
	boolean updateCellLocation(Location l) {
		if (center.distanceTo(l) == 0.0F && l.getAccuracy() == cellRadius) return false;
		if (center.distanceTo(position) < 5.0F) {
			center = new Location(l);
			cellRadius = l.getAccuracy();
		} else {
			center.setLatitude((center.getLatitude() * 3 + l.getLatitude()) / 4);
			center.setLongitude((center.getLongitude() * 3 + l.getLongitude()) / 4);
			center.setTime(l.getTime());
			cellRadius = (cellRadius * 3 + l.getAccuracy()) / 4;
		}
		updateRange();
		return true;
	}

	void addCellDistance(float d) {
		distance = distance == 0.0F ? d : (distance * 3 + d) / 4;
		updateRange();
	}

	boolean isTrained() {
		return hits >= TRAINING_HITS && misses >= TRAINING_MISSES;
	}

	boolean isFullyTrained() {
		return isTrained();
	}

	/**
	 * One training sample: a fix at the network, or (miss) one away from it. Returns true when
	 * it counted, so the location should be saved.
	 */
	boolean train(boolean miss) {
		if (miss ? misses >= TRAINING_MISSES : hits >= TRAINING_HITS) return false;
		if (miss) misses++;
		else hits++;
		return true;
	}

	boolean addScanResult(boolean miss) {
		return train(miss);
	}

	/**
	 * Each HIT_TIME connected counts as a hit.
	 */
	boolean addConnectedTime(long time) {
		boolean result = false;
		for (long t = time; t >= HIT_TIME && train(false); t -= HIT_TIME) result = true;
		return result;
	}

	int getTrainingCount() {
		return hits + misses;
	}

	int getTrainingPercent() {
		return (hits + misses) * 100 / (TRAINING_HITS + TRAINING_MISSES);
	}

	/**
	 * Main's training switch: a trained location forgets what it learned (the counts and the
	 * Wi-Fi fixes; the next fix becomes its position), an untrained one (startTraining) is
	 * marked as trained.
	 */
	void clearTraining() {
		hits = 0;
		misses = 0;
		samples = new Location[0];
	}

	void startTraining() {
		hits = TRAINING_HITS;
		misses = TRAINING_MISSES;
	}
}
