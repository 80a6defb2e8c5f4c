// Stand-in for com.google.android.maps.MapView of the Google Maps v1 add-on (not a Maven package).
// Only the members the app calls. It loads no tiles: it draws its overlays over a plain background,
// passes touches to them, and projects with the Web Mercator arithmetic the add-on uses (a world
// 256 * 2^zoom pixels wide, centred on the view's centre point).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final double EQUATOR_METERS = 40075016.686;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			final double world = worldPixels();
			out.x = (int) Math.round((x(in.getLongitudeE6()) - x(center.getLongitudeE6())) * world) + getWidth() / 2;
			out.y = (int) Math.round((y(in.getLatitudeE6()) - y(center.getLatitudeE6())) * world) + getHeight() / 2;
			return out;
		}

		public GeoPoint fromPixels(int px, int py) {
			final double world = worldPixels();
			final double x = x(center.getLongitudeE6()) + (px - getWidth() / 2) / world;
			final double y = y(center.getLatitudeE6()) + (py - getHeight() / 2) / world;
			final double lon = x * 360.0 - 180.0;
			final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldPixels() / EQUATOR_METERS);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	private double worldPixels() {
		return 256.0 * Math.pow(2, zoom);
	}

	/** Longitude as a fraction of the world's width, 0 at -180°. */
	private static double x(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180.0) / 360.0;
	}

	/** Mercator latitude as a fraction of the world's height, 0 at the top. */
	private static double y(int latitudeE6) {
		final double phi = Math.toRadians(latitudeE6 / 1E6);
		return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
	}

	public Projection getProjection() {
		return projection;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** The topmost overlay gets each event first; the map keeps the gesture either way. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				break;
			}
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
