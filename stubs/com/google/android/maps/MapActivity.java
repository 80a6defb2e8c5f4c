// Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (not a Maven package).
// Only the members the app calls.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of an activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
