package com.bravalia.juicedefender;

import android.location.LocationManager;

/**
 * Request GPS location 
 *
 */
final class LocationRequestRunnable implements Runnable {
	private MapLocation location;
	
	/**
	 * Constructor
	 * @param location the MapLocation activity
	 */
	LocationRequestRunnable(MapLocation location) {
		this.location = location;
	}
	
	/** 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
		// A minimum time and distance of zero ask GPS for every update, until removeUpdates is
		// called with this listener.
		location.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, location.listener);
    }
}
