package com.bravalia.juicedefender;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellLocationListener extends PhoneStateListener {
	
	private DeviceController service;
	
	CellLocationListener(DeviceController service) {
		super();
		this.service = service;
	}
	
	@Override
	public final void onCellLocationChanged(CellLocation cellLocation) {
		if (cellLocation != null) {
			// The cell ID is the CellLocation's hashCode, not a field read from it.
			int cellID = cellLocation.hashCode();
			// Mode 1 stores only when a current network is known. Modes other than 1 to 4 store
			// nothing.
			if (service.service.networkMode == 1 && service.service.currentNetwork != null) {
				JuiceDatabase.storeNewCellId(service.service.currentNetwork, cellID);
			} else if (service.service.networkMode == 2) {
				JuiceDatabase.addWimaxCellId(cellID);
			} else if (service.service.networkMode == 3) {
				JuiceDatabase.addWcdmaCellId(cellID);
			} else if (service.service.networkMode == 4) {
				JuiceDatabase.addLteCellId(cellID);
			}
		}
	}

}
