package com.bravalia.juicedefender;

import android.app.ProgressDialog;

/**
 * The runnable that updates a progress bar and list in the UI.
 * 
 */
final class DeviceListUpdater implements Runnable {

    /**
     * The dialog to dismiss.
     */
    private final ProgressDialog dialog;
    
    /** The loader for the list. */
    private BluetoothDeviceLoader loader;

    /**
     * Instantiates a new device list updater.
     * 
     * @param bluetoothDeviceLoader the bluetooth device loader
     * @param progressDialog            the dialog to dismiss
     */
    DeviceListUpdater(BluetoothDeviceLoader bluetoothDeviceLoader, ProgressDialog progressDialog) {
        loader = bluetoothDeviceLoader;
        dialog = progressDialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Installs the adapter that the loader built; this runs on the UI thread because it is
        // posted there by the loader.
        loader.devices.setListAdapter(loader.devices.adapter);
        try {
            // Any exception from dismissing is reported and swallowed, so the list set above stays
            // in place.
            dialog.dismiss();
        } catch (Exception e) {
            App.reportException(e);
        }
    }
}
