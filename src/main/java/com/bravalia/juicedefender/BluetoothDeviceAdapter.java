/*
 * Binds each BluetoothDeviceEntry to a reused row and edits entries in place on clicks. The box
 * and up button carry their entry as a tag, so this adapter serves as the listener for all rows;
 * each edit redraws the list and sets RESULT_OK.
 */
package com.bravalia.juicedefender;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;

import java.util.List;

/**
 * Rows of the BluetoothDevices list: name, address and rank. The box makes a device a favourite
 * (last in the order) or not; the up button moves a row up, and a favourite above another
 * favourite in the order.
 */
final class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDeviceEntry> implements View.OnClickListener {
	private final BluetoothDevices devices;
	private final LayoutInflater inflater;

	BluetoothDeviceAdapter(BluetoothDevices devices, Activity context, List<BluetoothDeviceEntry> entries) {
		super(context, 0, entries);
		this.devices = devices;
		inflater = context.getLayoutInflater();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Listeners are set only on inflation; the tags are reset on each bind, so a reused row's
		// click reaches its current entry.
		if (row == null) {
			row = inflater.inflate(R.layout.btdeviceentry, null);
			row.findViewById(R.id.btfavourite).setOnClickListener(this);
			row.findViewById(R.id.btup).setOnClickListener(this);
		}
		final BluetoothDeviceEntry entry = getItem(position);
		((TextView) row.findViewById(R.id.btname)).setText(entry.name);
		((TextView) row.findViewById(R.id.btaddress)).setText(entry.address);
		final CheckBox favourite = (CheckBox) row.findViewById(R.id.btfavourite);
		favourite.setChecked(entry.rank > 0);
		favourite.setText(entry.rank > 0 ? "#" + entry.rank : "");
		favourite.setTag(entry);
		row.findViewById(R.id.btup).setTag(entry);
		row.findViewById(R.id.btup).setEnabled(position > 0);
		return row;
	}

	public final void onClick(View view) {
		final BluetoothDeviceEntry entry = (BluetoothDeviceEntry) view.getTag();
		if (view.getId() == R.id.btfavourite) {
			// knownCount is never lowered: with it at 2, a tick gives rank 3, and unticking rank 2
			// leaves ranks 1 and 3, which save still orders by sorting.
			entry.rank = entry.rank > 0 ? 0 : ++devices.knownCount;
		} else {
			final int position = devices.deviceList.indexOf(entry);
			final BluetoothDeviceEntry above = devices.deviceList.get(position - 1);
			devices.deviceList.set(position - 1, entry);
			devices.deviceList.set(position, above);
			// Swapping ranks gives the smaller one to the row now above: rank 3 below rank 1
			// becomes rank 1 above rank 3. Beside a non-favourite, only the shown order changes.
			if (entry.rank > 0 && above.rank > 0) {
				final int rank = Math.max(entry.rank, above.rank);
				entry.rank = Math.min(entry.rank, above.rank);
				above.rank = rank;
			}
		}
		notifyDataSetChanged();
		devices.setResult(Activity.RESULT_OK);
	}
}
