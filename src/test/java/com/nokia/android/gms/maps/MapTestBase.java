/*
 * Before each test, starts an Activity under Robolectric, creates and resumes a MapView with
 * default options, sets it as the content and lets the main looper run for 200 ms. Subclasses then
 * use the view's GoogleMap and the map object under it.
 */
package com.nokia.android.gms.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nokia.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A laid-out MapView in an activity, its GoogleMap and the stand-in map under it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {
	protected Activity activity;
	protected MapView view;
	protected GoogleMap map;
	protected com.here.android.restricted.mapping.Map here;

	@Before
	public void setUpMap() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new MapView(activity, new GoogleMapOptions());
		view.onCreate(null);
		view.onResume();
		activity.setContentView(view);
		idle();
		map = view.getMap();
		// Subclasses read pixel size, centre and zoom from this object directly.
		here = (com.here.android.restricted.mapping.Map) view.getMapImpl();
	}

	protected static void idle() {
		// Advances the main looper clock by 200 ms and runs every task that falls due, which is
		// what the tests wait on for animations and layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	protected static LatLng ll(double lat, double lng) {
		return new LatLng(lat, lng);
	}
}
