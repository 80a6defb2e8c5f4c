package com.bravalia.juicedefender;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class ServiceCellLocationListener extends PhoneStateListener{
	private Service service;

	ServiceCellLocationListener(Service owner){
		service = owner;
	}
	@Override

	public final void onCellLocationChanged(CellLocation location){
		// Null locations are ignored. The cell is recorded by its hashCode in the store for the
		// current mode. Mode 1 also needs currentWifiLocation, and any other mode is ignored.
		if(location != null){
			int hash = location.hashCode();
			if(service.cellListenerMode == 1 && service.currentWifiLocation != null){
				JuiceDatabase.storeNewCellId(service.currentWifiLocation, hash);
			}else if(service.cellListenerMode == 2){
				JuiceDatabase.addWimaxCellId(hash);
			}else if(service.cellListenerMode == 3){
				JuiceDatabase.addWcdmaCellId(hash);
			}else if(service.cellListenerMode == 4) {
				JuiceDatabase.addLteCellId(hash);
			}
		}
	}
}
