// Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on (not a Maven package).
// Only the members the app calls; MapView supplies the implementation.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the earth and pixels of a MapView.
 */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
