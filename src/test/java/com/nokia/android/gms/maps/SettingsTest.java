/*
 * Checks that map settings, location and snapshot calls reach the engine map `here` and the
 * MapView's control children. Each test drives `map` or `view`, runs `idle()` so posted work is
 * applied, and then reads back the camera, the engine state or what a callback received. `map`,
 * `view`, `here`, `activity`, `idle` and `ll` are inherited from MapTestBase. Callbacks store what
 * they receive in one-element arrays, because anonymous classes can only capture effectively final
 * locals.
 */
package com.nokia.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.nokia.android.gms.maps.model.CameraPosition;

import org.junit.Test;

public class SettingsTest extends MapTestBase {
	// Children of the MapView after the map: compass, zoom in, zoom out, my-location button.
	private static final int COMPASS = 1, ZOOM_IN = 2, MY_LOCATION = 4;

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		return l;
	}

	@Test
	public void uiSettingsShowControlsThatMoveTheCamera() {
		// The arguments are target, zoom 10, tilt 0 and bearing 90. The non-zero bearing gives the
		// compass click something to reset, and zoom 10 makes one zoom-in give 11.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ll(45, 5), 10, 0, 90)));
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		idle();
		assertEquals(View.VISIBLE, view.getChildAt(ZOOM_IN).getVisibility());
		view.getChildAt(ZOOM_IN).performClick();
		idle();
		// One zoom-in click adds exactly one level, so zoom goes from 10 to 11.
		assertEquals(11, map.getCameraPosition().zoom, 1e-6);
		assertEquals(View.VISIBLE, view.getChildAt(COMPASS).getVisibility());
		view.getChildAt(COMPASS).performClick();
		idle();
		// The compass click turns the map back to north, so bearing goes from 90 to 0.
		assertEquals(0, map.getCameraPosition().bearing, 1e-6);

		map.getUiSettings().setAllGesturesEnabled(false);
		assertFalse(map.getUiSettings().isScrollGesturesEnabled());
		assertFalse(map.getUiSettings().isZoomGesturesEnabled());
	}

	@Test
	public void mapTypeAndLayersReachTheMap() {
		map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		map.setTrafficEnabled(true);
		map.setBuildingsEnabled(false);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals("satellite.day", here.getMapScheme());
		assertTrue(here.isTrafficInfoVisible());
		assertFalse(here.isLandmarksVisible() || here.isExtrudedBuildingsVisible());

		// This view gets its setting before onCreate, while it has no engine map yet. The setting
		// must still reach the engine map that onCreate creates.
		MapView later = new MapView(activity, new GoogleMapOptions());
		later.getMap().setBuildingsEnabled(false);
		later.onCreate(null);
		assertFalse(later.getMapImpl().isLandmarksVisible());
	}

	@Test
	public void myLocationComesFromPositioningAndTheButtonCentresOnIt() {
		final Location[] seen = new Location[1];
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				seen[0] = location;
			}
		});
		// Enabling my-location and then idling lets the wrapper listen to LocationManager, so the
		// simulated GPS fix below reaches it.
		map.setMyLocationEnabled(true);
		idle();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(43.3, 5.4));
		idle();
		assertEquals(43.3, seen[0].getLatitude(), 1e-9);
		assertEquals(10, seen[0].getAccuracy(), 1e-6);
		assertEquals(5.4, map.getMyLocation().getLongitude(), 1e-9);

		// Child 4 shows only with my-location enabled. Clicking it moves the camera target to the
		// last fix.
		assertEquals(View.VISIBLE, view.getChildAt(MY_LOCATION).getVisibility());
		view.getChildAt(MY_LOCATION).performClick();
		idle();
		assertEquals(ll(43.3, 5.4), map.getCameraPosition().target);
	}

	@Test
	public void aLocationSourceFeedsMyLocation() {
		final LocationSource.OnLocationChangedListener[] active = new LocationSource.OnLocationChangedListener[1];
		map.setLocationSource(new LocationSource() {
			@Override
			public void activate(OnLocationChangedListener listener) {
				active[0] = listener;
			}

			@Override
			public void deactivate() {
				active[0] = null;
			}
		});
		// With a source set, enabling my-location calls activate at once, which is why active[0]
		// is used with no idle in between.
		map.setMyLocationEnabled(true);
		Location l = fix(50.6, 3.06);
		active[0].onLocationChanged(l);
		// assertSame: the very object pushed through the source is what getMyLocation returns, and
		// its latitude also reaches the engine's position indicator.
		assertSame(l, map.getMyLocation());
		assertEquals(50.6, here.getPositionIndicator().getPosition().getCoordinate().getLatitude(), 1e-9);
		// Disabling my-location calls deactivate, and deactivate clears active[0].
		map.setMyLocationEnabled(false);
		assertEquals(null, active[0]);
	}

	@Test
	public void aSnapshotHasTheSizeOfTheMap() {
		final Bitmap[] shot = new Bitmap[1];
		map.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				shot[0] = bitmap;
			}
		});
		idle();
		assertNotNull(shot[0]);
		assertEquals(here.getWidth(), shot[0].getWidth());
		assertEquals(here.getHeight(), shot[0].getHeight());

		Bitmap engines = shot[0];
		// This bitmap already has the engine map's size. The callback must get this same object
		// back, filled with the same pixels as the engine's own image.
		Bitmap mine = Bitmap.createBitmap(here.getWidth(), here.getHeight(), Bitmap.Config.ARGB_8888);
		map.snapshot(new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				shot[0] = bitmap;
			}
		}, mine);
		idle();
		assertSame(mine, shot[0]);
		assertEquals(engines.getPixel(0, 0), mine.getPixel(0, 0));
	}
}
