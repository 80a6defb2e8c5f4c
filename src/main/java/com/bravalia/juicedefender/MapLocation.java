package com.bravalia.juicedefender;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.Locale;

/**
 * Shows one learned Wi-Fi location on a map: its circle (the location's centre, radius its range),
 * the target (the Wi-Fi position) and the last network fix. In edit mode the target and the
 * circle's edge are dragged and can be saved; reset starts the training again and adds the next GPS
 * fixes to the position. Started by Main with request code 4 and extra "index"; RESULT_OK once
 * something was saved.
 */
public final class MapLocation extends MapActivity {
	static int accuracyFill = 0x400080ff;
	static int accuracyStroke = 0xff0060c0;
	static int targetFill = 0x60ff4000;
	static int targetStroke = 0xffc03000;
	static int networkFill = 0x3000c000;
	static int networkCenter = 0xa0008000;

	KnownLocation place;
	/** The circle: the place's position and, as accuracy, its radius. Edited in place by the overlay. */
	Location location;
	Location target;
	float accuracy;
	Location network;
	Location currentLocation;
	boolean editMode = false;
	boolean changed = false;
	boolean waiting = false;
	boolean finishOnFix = false;
	boolean resetPending = false;
	LocationManager locationManager;
	LocationListener listener;
	MapView mapView;
	View showButton;

	private LocationOverlay overlay;
	private String fileName;
	private CheckBox editBox;
	private CheckBox resetBox;
	private CheckBox saveBox;
	private CheckBox cancelBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplocation);

		place = JuiceDatabase.getLocation(getIntent().getIntExtra("index", -1));
		fileName = place.getFileName();
		location = place.getLocation();
		target = place.getPosition();

		mapView = (MapView) findViewById(R.id.mapview);
		overlay = new LocationOverlay(this);
		mapView.getOverlays().add(overlay);
		mapView.getController().setCenter(toGeoPoint(location.getLatitude(), location.getLongitude()));
		// The same zoom as Main's geo: fallback: 400 m gives 18, 2500 m gives 15.
		mapView.getController().setZoom(20 - (int) Math.sqrt(accuracy / 100.0f));

		final CheckBox satelliteBox = (CheckBox) findViewById(R.id.mapsatellite);
		satelliteBox.setOnClickListener(new SatelliteToggleListener(this, satelliteBox));
		((CheckBox) findViewById(R.id.maptext)).setOnCheckedChangeListener(new LocationTextToggleListener(this));

		editBox = (CheckBox) findViewById(R.id.mapedit);
		resetBox = (CheckBox) findViewById(R.id.mapreset);
		saveBox = (CheckBox) findViewById(R.id.mapsave);
		cancelBox = (CheckBox) findViewById(R.id.mapcancel);
		showButton = findViewById(R.id.mapshow);
		editBox.setOnClickListener(new MapLocationToggleListener(this, editBox, resetBox, cancelBox, saveBox));
		resetBox.setOnClickListener(new ResetClickListener(this, editBox, resetBox));
		showButton.setOnClickListener(new ShowLocationListener(this, editBox, resetBox));
		saveBox.setOnClickListener(new SaveLocationClickListener(this));
		cancelBox.setOnClickListener(new MapLocationCancelListener(this));
		findViewById(R.id.mapclose).setOnClickListener(new CloseClickListener(this));

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		listener = new MapLocationListener(this);
		network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// With "finish", the location is learned again from the next GPS fix, saved, and the
		// screen closes.
		finishOnFix = getIntent().getBooleanExtra("finish", false);
		if (finishOnFix) {
			clearLocations(this);
		}
		refreshView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.post(new LocationRequestRunnable(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(listener);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	static GeoPoint toGeoPoint(double latitude, double longitude) {
		return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
	}

	static String formatLocation(Location l) {
		return String.format(Locale.US, "%1.5f, %1.5f, %d m (%s)", l.getLatitude(), l.getLongitude(),
				(int) l.getAccuracy(), l.getProvider());
	}

	/** Entering edit mode: the service's location state is worked out again afterwards. */
	static void resetState() {
		Main.resetCounters();
	}

	/** Reset: the location is trained again, and the next GPS fixes are added to its position. */
	static void clearLocations(MapLocation owner) {
		owner.place.clearTraining();
		owner.waiting = true;
		owner.markChanged();
	}

	void markChanged() {
		changed = true;
		((TextView) findViewById(R.id.maploctext)).setText(place.getNetworkName() + "\n" + formatLocation(location));
	}

	/** Each GPS fix while waiting is added to the location, and the show button comes on. */
	void waitForFix() {
		place.addPosition(currentLocation);
		refreshMarkers();
		markChanged();
		showButton.setEnabled(true);
	}

	void saveAndFinish() {
		waitForFix();
		saveBox.performClick();
		finish();
	}

	/** Takes what was sampled so far, so dragging is not overridden by later fixes. */
	void commit() {
		if (waiting) {
			place.stopSampling();
			waiting = false;
		}
	}

	/** After the locations were loaded again: the same location, as it is stored. */
	void refresh() {
		for (Object known : JuiceDatabase.getLocations()) {
			if (((KnownLocation) known).getFileName().equals(fileName)) {
				place = (KnownLocation) known;
			}
		}
		refreshView();
	}

	/** Draws the place's circle and target as they are now. */
	void refreshMarkers() {
		location = place.getLocation();
		target = place.getPosition();
		overlay.updateFromLocation();
		mapView.postInvalidate();
	}

	/** Leaves edit mode and shows the location's values. */
	void refreshView() {
		editMode = false;
		changed = false;
		editBox.setChecked(false);
		editBox.setVisibility(waiting && !resetPending ? View.GONE : View.VISIBLE);
		resetBox.setVisibility(editBox.getVisibility());
		showButton.setVisibility(View.GONE);
		cancelBox.setVisibility(View.GONE);
		refreshMarkers();
		((TextView) findViewById(R.id.maploctext)).setText(place.getNetworkName() + "\n" + formatLocation(location));
	}
}
