/*
 * Handles location fixes for the Service. Each fix is logged, pending worker message 11 is
 * removed, and the fix is stored as the WiFi or cell location depending on service.wifiNotified.
 * The listener then unregisters itself and hands the result to the worker's handleLocation.
 * Provider status changes and disabling are only logged.
 */
package com.bravalia.juicedefender;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class ServiceLocationListener implements LocationListener{
	private Service service;

	ServiceLocationListener(Service owner){
		service = owner;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras){
		JuiceDatabase.logVerbose("JuiceDefender.Service", "Location provider status: " + status);
	}

	@Override
	public final void onProviderDisabled(String provider){
		JuiceDatabase.logWarning("JuiceDefender.Service", "Location provider disabled!");
	}

	@Override
	public final void onProviderEnabled(String provider){
	}

	@Override
	public final void onLocationChanged(Location location){
		JuiceDatabase.logVerbose("JuiceDefender.Service", "Location update " + (service.wifiNotified ? "(WiFi): " : "(cell): ") + service.workerThread.describeLocation(location));

		service.workerThread.handler.removeMessages(11);
		if(service.wifiNotified){
			service.wifiLocation = location;
		}else{
			service.cellLocation = location;
		}
		// Removing updates right after a fix means each registration yields one location.
		service.locationManager.removeUpdates(this);

		service.workerThread.handleLocation(service.wifiNotified);
	}
}
