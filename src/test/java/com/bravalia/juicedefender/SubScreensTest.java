package com.bravalia.juicedefender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalia.juicedefender.beta.R;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

/**
 * The sub-screens that Main opens for result: each is started from Main's handler, does its job on
 * the input set up here, and leaves in the store what the Service reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SubScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The store's cache outlives the test; the next test starts from its own files. */
	/** Main past the intro, on the Advanced layout. */
	private Main main() {
		Prefs.set(-141472613, System.currentTimeMillis());
		Prefs.set(-309425751, 5);
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** On that tab, clicks Main's view bound to the handler and builds the screen it starts, with the request code. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> open(Main main, int tab, String handler, Class<T> screen, int requestCode) {
		((com.bravalia.widgets.TabHost) main.findViewById(R.id.root)).setCurrentTab(tab);
		Droid.find(main, 'r', handler).performClick();
		final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup();
	}

	/** Lets the screen's loader thread and what it posts to the main thread run. */
	private static void await(Callable<Boolean> done) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("loader timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	/** The list's row at this position, as the laid-out list shows it. */
	private static View row(ListActivity activity, int position) {
		final ListView list = activity.getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	/** Back: the screen, started over Main, finishes. */
	private static void leave(ActivityController<? extends Activity> screen) {
		screen.get().finish();
		screen.pause().stop().destroy();
	}

	private static int result(ActivityController<? extends Activity> screen) {
		return shadowOf(screen.get()).getResultCode();
	}

	// Apps: an installed app's rule is changed; the sorted lists of ServiceWorker.loadApps hold it.

	private void installApp(String packageName, String label) {
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Start";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		info.activityInfo.enabled = true;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
	}

	@Test
	public void appsRuleIsStoredSortedForTheService() throws Exception {
		installApp("org.example.browser", "Browser");
		installApp("org.example.maps", "Maps");
		Prefs.putInts(-751669027, new int[] {"org.example.browser".hashCode()});
		final ActivityController<Apps> screen = open(main(), 4, "configureApps", Apps.class, 2);
		await(() -> screen.get().loaded);

		// Row 0 is the help row; Browser (enabled) then Maps (untrained). Maps: select -> enable.
		final TextView maps = (TextView) row(screen.get(), 2).findViewById(R.id.appchoice);
		maps.performClick();
		assertEquals(app.getString(R.string.enable).toLowerCase(), ((TextView) row(screen.get(), 2).findViewById(R.id.appchoice)).getText().toString());
		leave(screen);

		final int[] enabled = {"org.example.browser".hashCode(), "org.example.maps".hashCode()};
		Arrays.sort(enabled);
		assertArrayEquals(enabled, JuiceDatabase.getIntArray(-751669027));
		assertEquals(0, JuiceDatabase.getIntArray(-2031133100).length);
		assertEquals("Maps", JuiceDatabase.getString("org.example.maps".hashCode()));
		assertEquals(Activity.RESULT_OK, result(screen));
	}

	@Test
	public void appTrainingMovesTheAppOutOfTheUntrainedList() {
		final int maps = "org.example.maps".hashCode();
		Prefs.putInts(-2031133100, new int[] {maps});
		final Intent intent = new Intent(app, AppTraining.class).putExtra("pname", maps).putExtra("label", "Maps").putExtra("ext", true);
		final ActivityController<AppTraining> screen = Robolectric.buildActivity(AppTraining.class, intent).setup();
		screen.get().findViewById(R.id.traindisable).performClick();
		screen.pause().stop().destroy();

		assertEquals(0, JuiceDatabase.getIntArray(-2031133100).length);
		assertArrayEquals(new int[] {maps}, JuiceDatabase.getIntArray(1453998798));
		assertEquals("com.bravalia.juicedefender.action.LOAD_APPS", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	// BluetoothDevices: paired audio devices, favourites in the order the Service reconnects them.

	private BluetoothDevice pair(String address, String name) {
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		final Parcel parcel = Parcel.obtain();
		parcel.writeInt(BluetoothClass.Service.AUDIO | BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
		parcel.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		return device;
	}

	private void bond(BluetoothDevice... devices) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	private static String names(ActivityController<BluetoothDevices> screen) {
		final StringBuilder names = new StringBuilder();
		for (int i = 0; i < screen.get().getListView().getCount(); i++) {
			names.append(((TextView) row(screen.get(), i).findViewById(R.id.btname)).getText()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void bluetoothFavouriteReorderedIsStoredAndShown() throws Exception {
		bond(pair("00:11:22:33:44:01", "Car"), pair("00:11:22:33:44:02", "Headset"));
		Prefs.set(825458763, new String[] {"00:11:22:33:44:01", "00:11:22:33:44:02"});
		final Main main = main();
		final ActivityController<BluetoothDevices> screen = open(main, 2, "configureBTDevices", BluetoothDevices.class, 3);
		await(() -> screen.get().getListAdapter() != null);

		// Car #1 and Headset #2; Car unticked and ticked again is #3, and "up" puts Headset above it.
		row(screen.get(), 0).findViewById(R.id.btfavourite).performClick();
		row(screen.get(), 0).findViewById(R.id.btfavourite).performClick();
		row(screen.get(), 1).findViewById(R.id.btup).performClick();
		assertEquals("Headset Car", names(screen));
		leave(screen);

		assertArrayEquals(new String[] {"00:11:22:33:44:02", "00:11:22:33:44:01"}, JuiceDatabase.getStringArray(825458763));
		assertEquals(Activity.RESULT_OK, result(screen));
		shadowOf(main).receiveResult(screen.getIntent(), result(screen), null);
		assertEquals("Headset, Car", main.formatBluetoothDevices());
	}

	/** Favourites met in another order than stored are still listed by rank. */
	@Test
	public void bluetoothFavouritesAreListedByRankWhateverTheBondedOrder() throws Exception {
		bond(pair("00:11:22:33:44:03", "Speaker"), pair("00:11:22:33:44:02", "Headset"), pair("00:11:22:33:44:01", "Car"));
		Prefs.set(825458763, new String[] {"00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"});
		final ActivityController<BluetoothDevices> screen = open(main(), 2, "configureBTDevices", BluetoothDevices.class, 3);
		await(() -> screen.get().getListAdapter() != null);

		assertEquals("Car Headset Speaker", names(screen));
	}

	// Sync: every authority and account with its schedule, saved for the Service's per-account sync.

	private static final String AUTHORITY = "org.example.calendar";
	private static final String TYPE = "org.example.account";

	private void accounts(String... names) {
		org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType(AUTHORITY, TYPE, true, true)});
		for (String name : names) {
			shadowOf(AccountManager.get(app)).addAccount(new Account(name, TYPE));
		}
	}

	private static long storedInterval(String name) {
		for (Object o : JuiceDatabase.getSyncAccounts()) {
			final SyncAccount account = (SyncAccount) o;
			if (account.account.name.equals(name)) {
				return account.interval;
			}
		}
		throw new AssertionError("no stored account " + name);
	}

	@Test
	public void syncAccountScheduleIsStoredForTheService() throws Exception {
		accounts("ann@example.org", "bob@example.org");
		ContentResolver.setSyncAutomatically(new Account("ann@example.org", TYPE), AUTHORITY, true);
		final ActivityController<Sync> screen = open(main(), 2, "configureSyncAccounts", Sync.class, 5);
		await(() -> screen.get().getListAdapter() != null && screen.get().loaded);

		// The accounts differ (automatic, off), so the header starts expanded: header, ann, bob.
		assertEquals(3, screen.get().getListView().getCount());
		final View bob = row(screen.get(), 2);
		assertTrue(((TextView) bob.findViewById(R.id.synclabel)).getText().toString().startsWith("bob@example.org"));
		bob.findViewById(R.id.sync1h).performClick();
		leave(screen);

		assertEquals(3600000L, storedInterval("bob@example.org"));
		assertEquals(0L, storedInterval("ann@example.org"));
		assertEquals(Activity.RESULT_OK, result(screen));
	}

	/** One authority whose accounts agree is a single row; it is shown and can be set. */
	@Test
	public void syncSingleRowIsEditable() throws Exception {
		accounts("ann@example.org");
		final ActivityController<Sync> screen = open(main(), 2, "configureSyncAccounts", Sync.class, 5);
		await(() -> screen.get().getListAdapter() != null && screen.get().loaded);

		row(screen.get(), 0).findViewById(R.id.sync4h).performClick();
		leave(screen);

		assertEquals(14400000L, storedInterval("ann@example.org"));
	}

	// SetMinBrightness: the percent the Service keeps as its brightness floor.

	@Test
	public void minBrightnessIsStepped() {
		final ActivityController<SetMinBrightness> screen = open(main(), 2, "setMinBrightness", SetMinBrightness.class, 6);
		final SetMinBrightness activity = screen.get();
		activity.findViewById(R.id.brightnessstep).performClick();
		activity.findViewById(R.id.brightnessstep).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("17%", ((TextView) activity.findViewById(R.id.brightnessvalue)).getText().toString());
		assertEquals(0.17f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		activity.findViewById(R.id.brightnessok).performClick();

		assertEquals(17, JuiceDatabase.getInt(525003825));
		assertEquals(Activity.RESULT_OK, result(screen));
		assertTrue(activity.isFinishing());
	}

	// MapLocation: a learned location's circle moved on the map and saved.

	private static Location fix(String provider, double latitude, double longitude, float accuracy) {
		final Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(accuracy);
		return l;
	}

	/** A location learned at a network: the Wi-Fi fix about 40 m east of the centre, range 100 m. */
	private ActivityController<MapLocation> openLocation() {
		final KnownLocation place = new KnownLocation(fix("network", 48.0, 11.0, 300), fix("gps", 48.0, 11.00054, 100),
			"00:aa:bb:cc:dd:ee", "Home");
		JuiceDatabase.saveLocation(place);
		JuiceDatabase.loadLocations();
		final Main main = main();
		main.refreshLocations();
		// The location's "configure" box opens its row of actions, "view" among them.
		Droid.find(main, 'c', 1280752795).performClick();
		return open(main, 1, "viewLocation", MapLocation.class, 4);
	}

	private static Point pixels(MapView map, Location l) {
		return map.getProjection().toPixels(MapLocation.toGeoPoint(l.getLatitude(), l.getLongitude()), null);
	}

	/** Draws the map (the overlay keeps the projection) and drags from one pixel to another. */
	private static void drag(MapView map, Point from, int toX, int toY) {
		map.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		final long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static int radiusPixels(MapView map, float meters, double latitude) {
		return (int) (map.getProjection().metersToEquatorPixels(meters) / Math.cos(Math.toRadians(latitude)));
	}

	@Test
	public void locationMovedOnTheMapIsSaved() {
		final ActivityController<MapLocation> screen = openLocation();
		final MapLocation map = screen.get();
		map.findViewById(R.id.mapedit).performClick();

		// The circle's west edge dragged 200 px further west: the east edge stays, the circle grows.
		final Location centre = map.place.getCenter();
		final Point c = pixels(map.mapView, centre);
		final int r = radiusPixels(map.mapView, centre.getAccuracy(), centre.getLatitude());
		drag(map.mapView, new Point(c.x - r, c.y), c.x - r - 200, c.y);
		map.findViewById(R.id.mapsave).performClick();
		assertEquals(Activity.RESULT_OK, result(screen));

		JuiceDatabase.loadLocations();
		final KnownLocation saved = JuiceDatabase.getLocation(0);
		assertTrue("range " + saved.getRange(), saved.getRange() > 120);
		assertTrue(saved.getCenter().getLongitude() < 11.0);
		assertTrue(saved.getCenter().distanceTo(saved.getPosition()) < saved.getRange());
	}

	/** After the circle followed the target out, shrinking it may not leave the target outside. */
	@Test
	public void circleCannotBeShrunkPastTheTargetAfterASnap() {
		final ActivityController<MapLocation> screen = openLocation();
		final MapLocation map = screen.get();
		map.findViewById(R.id.mapedit).performClick();

		final Point target = pixels(map.mapView, map.place.getPosition());
		drag(map.mapView, target, target.x + 300, target.y);
		final Location centre = map.place.getCenter();
		final Point c = pixels(map.mapView, centre);
		final int r = radiusPixels(map.mapView, centre.getAccuracy(), centre.getLatitude());
		drag(map.mapView, new Point(c.x, c.y - r), c.x, c.y - r / 5);

		assertTrue(centre.distanceTo(map.place.getPosition()) <= centre.getAccuracy() + 1);
	}
}
