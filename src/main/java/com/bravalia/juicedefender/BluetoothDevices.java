package com.bravalia.juicedefender;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.bravalia.juicedefender.beta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The paired audio devices, favourites first. The favourites' addresses are stored in rank order
 * (pref 825458763), the order in which the Service reconnects them, and their names as the text
 * Main shows (pref -1993093667). Started by Main with request code 3; RESULT_OK after an edit.
 */
public final class BluetoothDevices extends ListActivity {
	List<BluetoothDeviceEntry> deviceList;
	/** The number of stored favourites; a new favourite takes the rank after it. */
	int knownCount;
	BluetoothDeviceAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothdevices);
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.btloading), true);
		new Thread(new BluetoothDeviceLoader(this, BluetoothAdapter.getDefaultAdapter(), dialog)).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a fully loaded list is saved: the loader sets the adapter, or finishes with "finish",
		// after the list is complete.
		if (adapter != null || isFinishing() && getIntent().getBooleanExtra("finish", false)) {
			save();
		}
	}

	final void save() {
		final List<BluetoothDeviceEntry> favourites = new ArrayList<BluetoothDeviceEntry>();
		for (BluetoothDeviceEntry entry : deviceList) {
			if (entry.rank > 0) {
				favourites.add(entry);
			}
		}
		Collections.sort(favourites, new Comparator<BluetoothDeviceEntry>() {
			public int compare(BluetoothDeviceEntry a, BluetoothDeviceEntry b) {
				return a.rank - b.rank;
			}
		});
		final String[] addresses = new String[favourites.size()];
		final StringBuilder names = new StringBuilder();
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = favourites.get(i).address;
			names.append(i > 0 ? ", " : "").append(favourites.get(i).name);
		}
		JuiceDatabase.setStringArrayPref(825458763, addresses);
		JuiceDatabase.setStringPref(-1993093667, addresses.length > 0 ? names.toString() : getString(R.string.btnodevices));
	}
}
