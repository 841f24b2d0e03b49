/*
 * Checks the MapView lifecycle and layout: a camera set on the view reaches the underlying map and
 * survives saving state and recreating the view, a destroyed view stops hearing transforms of a
 * GoogleMap that a new view reuses, a map placed below other views keeps its own top and height,
 * SupportMapFragment applies options read from XML attributes, and MapsInitializer starts the map
 * engine.
 */
package com.nokia.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.here.android.mapping.Map.MapTransformListener;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapState;
import com.nokia.android.gms.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapViewTest extends MapTestBase {

	@Test
	public void aMapViewShowsAMapWhoseCameraOutlivesTheView() {
		// Setup has already given the map a non-zero size.
		assertTrue(here.getWidth() > 0 && here.getHeight() > 0);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll(48.85, 2.35), 16f));
		assertEquals(48.85, here.getCenter().getLatitude(), 1e-9);
		assertEquals(16, here.getZoomLevel(), 1e-6);

		Bundle state = new Bundle();
		// The saved Bundle is all the new view gets, yet it restores the camera target.
		view.onSaveInstanceState(state);
		view.onPause();
		view.onDestroy();
		MapView again = new MapView(activity, new GoogleMapOptions());
		again.onCreate(state);
		assertEquals(ll(48.85, 2.35), again.getMap().getCameraPosition().target);
	}

	@Test
	public void aDestroyedMapViewNoLongerListensToItsRetainedMap() {
		final int[] transforms = new int[1];
		MapView first = new MapView(activity, new GoogleMapOptions());
		// Set directly before onCreate; it counts transform starts seen by the first view.
		first.m_mapTransformListener = new MapTransformListener() {
			@Override
			public void onMapTransformStart() {
				transforms[0]++;
			}

			@Override
			public void onMapTransformEnd(MapState state) {
			}
		};
		first.onCreate(null);
		activity.setContentView(first);
		idle();
		GoogleMap kept = first.getMap();
		first.onDestroy();
		// The second view is handed the first view's GoogleMap instead of a new one.
		MapView second = new MapView(activity, kept, new GoogleMapOptions());
		second.onCreate(null);
		activity.setContentView(second);
		idle();
		// Reset after layout so that only transforms from the zoom below count.
		transforms[0] = 0;
		kept.moveCamera(CameraUpdateFactory.zoomTo(7));
		assertEquals(7, second.getMapImpl().getZoomLevel(), 1e-6);
		// The zoom reaches the second view's map, while the destroyed first view's listener sees
		// no transform start.
		assertEquals(0, transforms[0]);
	}

	@Test
	public void aMapViewBelowOtherViewsKeepsItsMapInsideIt() {
		LinearLayout page = new LinearLayout(activity);
		page.setOrientation(LinearLayout.VERTICAL);
		// A 100 pixel spacer above pushes the MapView down the page.
		page.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
		MapView below = new MapView(activity, new GoogleMapOptions());
		below.onCreate(null);
		page.addView(below, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
		activity.setContentView(page);
		idle();
		// getTop is measured within the MapView, so the map sits at 0 rather than 100 and fills
		// the view's full 300 pixels.
		assertEquals(0, below.getMapViewInternalImpl().getTop());
		assertEquals(300, below.getMapViewInternalImpl().getHeight());
	}

	@Test
	public void aSupportMapFragmentShowsTheMapOfItsXmlOptions() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Attributes as a layout file would give them: target latitude, zoom and map type as
		// strings.
		GoogleMapOptions options = GoogleMapOptions.createFromAttributes(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.cameraTargetLat, "45.76").addAttribute(R.attr.cameraZoom, "12")
				.addAttribute(R.attr.mapType, "satellite").build());
		SupportMapFragment fragment = SupportMapFragment.newInstance(options);
		// commitNow attaches the fragment at once; idle then lets the map settle.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		idle();
		GoogleMap fragmentMap = fragment.getMap();
		assertNotNull(fragmentMap);
		assertEquals(45.76, fragmentMap.getCameraPosition().target.latitude, 1e-5);
		assertEquals(12, fragmentMap.getCameraPosition().zoom, 1e-6);
		// Repeated getMap calls return the same instance.
		assertSame(fragmentMap, fragment.getMap());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, fragmentMap.getMapType());
	}

	@Test
	public void mapsInitializerStartsTheEngine() {
		MapsInitializer.initialize(activity);
		// After initialize the engine is available from MapFactory.
		assertNotNull(MapFactory.getMapEngine());
	}
}
