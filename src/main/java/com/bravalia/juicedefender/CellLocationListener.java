package com.bravalia.juicedefender;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellLocationListener extends ServiceCellLocationListener {
	
	CellLocationListener(ServiceWorker service) {
		super(service.service);
	}

}
