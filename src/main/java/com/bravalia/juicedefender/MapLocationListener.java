package com.bravalia.juicedefender;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Listens for location updates
 *
 */
final class MapLocationListener implements LocationListener {
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 */
	MapLocationListener(MapLocation location) {
		this.location = location;
	}

	/**
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    	// No action
    }

	/**
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public final void onProviderEnabled(String provider) {
    	// No action
    }

	/**
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public final void onProviderDisabled(String provider) {
    	// No action
    }

	/**
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public final void onLocationChanged(Location l) {
		JuiceDatabase.logDebug("JuiceDefender.Location", "Location update: "+MapLocation.formatLocation(l));
		// The latest fix is stored even when not waiting, so currentLocation is always the newest
		// update.
		location.currentLocation = l;
		if (location.waiting) {
			// With finishOnFix set, the first fix while waiting ends the session. Otherwise each
			// fix refreshes the waiting display.
			if (location.finishOnFix) {
				// Show result and finish 
				location.locationManager.removeUpdates(this);
				location.saveAndFinish();
			} else {
				// Just show the updated location
				location.waitForFix();
			}
		}
    }
}
