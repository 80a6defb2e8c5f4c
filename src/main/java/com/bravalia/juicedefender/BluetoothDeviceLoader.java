package com.bravalia.juicedefender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The runnable that loads the bluetooth devices.
 * 
 */
final class BluetoothDeviceLoader implements Runnable {

    /**
     * The activity to update
     */
    final BluetoothDevices devices;

    /**
     * The adapter (for bluetooth).
     */
    private final BluetoothAdapter adapter;

    /**
     * The progress dialog to update or close.
     */
    private final ProgressDialog dialog;

    /**
     * Instantiates a new bluetooth device loader.
     * 
     * @param devices
     *            the devices
     * @param adapter
     *            the adapter
     * @param dialog
     *            the dialog
     */
    BluetoothDeviceLoader(BluetoothDevices devices, BluetoothAdapter adapter, ProgressDialog dialog) {
        this.devices = devices;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        devices.deviceList = new ArrayList<BluetoothDeviceEntry>();

        // Favourite addresses in rank order. Index i gives rank i + 1; rank 0 means not a
        // favourite.
        String[] favouritedevices = Utils.getStringArray(825458763);

        ArrayList<BluetoothDeviceEntry> orderedPairedDevices = new ArrayList<BluetoothDeviceEntry>();
        ArrayList<BluetoothDeviceEntry> pairedDevices = new ArrayList<BluetoothDeviceEntry>();

        for (BluetoothDevice bondedDevice : adapter.getBondedDevices()) {
            BluetoothClass bluetoothClass = bondedDevice.getBluetoothClass();
            // Only bonded devices that report an audio service are listed; a device with no class
            // is skipped.
            if (bluetoothClass != null && bluetoothClass.hasService(BluetoothClass.Service.AUDIO)) {
                BluetoothDeviceEntry deviceEntry = new BluetoothDeviceEntry();

                deviceEntry.address = bondedDevice.getAddress();
                deviceEntry.name = bondedDevice.getName();
                deviceEntry.rank = 0;

                pairedDevices.add(deviceEntry);

                for (int i = 0; i < favouritedevices.length; i++) {
                    if (favouritedevices[i].equals(deviceEntry.address)) {
                        deviceEntry.rank = i + 1;
                        // Inserted before the first favourite of a higher rank, so the list is in
                        // rank order whatever the bonded order.
                        int at = 0;
                        while (at < orderedPairedDevices.size() && orderedPairedDevices.get(at).rank < deviceEntry.rank) at++;
                        orderedPairedDevices.add(at, deviceEntry);
                        // Moves the device out of the unranked list; break means a repeated
                        // address keeps its first, lowest index.
                        pairedDevices.remove(deviceEntry);
                        break;
                    }
                }

            }

        }

        // Favourites first, then the other audio devices in bonded-set order.
        devices.deviceList.addAll(orderedPairedDevices);
        devices.deviceList.addAll(pairedDevices);

        Intent intent = devices.getIntent();
        boolean finish = intent.getBooleanExtra("finish", false);

        // With "finish", the list is built but never shown; the activity returns OK and closes.
        if (finish) {
            devices.setResult(Activity.RESULT_OK);
            dialog.dismiss();
            devices.finish();
        } else {

            // Counts every favourite, including ones not currently bonded.
            devices.knownCount = favouritedevices.length;
            devices.adapter = new BluetoothDeviceAdapter(devices, devices, devices.deviceList);

            // The adapter is installed through runOnUiThread, since list views may only be touched
            // on the UI thread.
            devices.runOnUiThread(new DeviceListUpdater(this, dialog));
        }

    }
}
