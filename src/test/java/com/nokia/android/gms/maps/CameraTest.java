/*
 * Checks GoogleMap camera behaviour on the map set up by MapTestBase: moves and animated zooms,
 * the minimum zoom of a large view, LatLngBounds arithmetic including across the antimeridian,
 * conversions by the Projection, and padding. Moves are checked straight after moveCamera, while
 * animations and padding are checked only after idle has advanced the main looper by 200 ms.
 */
package com.nokia.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.LatLngBounds;
import com.nokia.android.gms.maps.model.VisibleRegion;

import org.junit.Test;

public class CameraTest extends MapTestBase {

	@Test
	public void cameraUpdatesMoveAndAnimateTheMap() {
		// One-element arrays let the anonymous callbacks record values the test reads afterwards.
		final CameraPosition[] changed = new CameraPosition[1];
		final boolean[] finished = new boolean[1];
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				changed[0] = position;
			}
		});
		map.moveCamera(CameraUpdateFactory.newCameraPosition(
				CameraPosition.builder().target(ll(10, 20)).zoom(8).tilt(30).bearing(90).build()));
		// Compared by value: target (10, 20), zoom 8, tilt 30, bearing 90.
		assertEquals(new CameraPosition(ll(10, 20), 8, 30, 90), map.getCameraPosition());
		assertEquals(ll(10, 20), changed[0].target);

		map.animateCamera(CameraUpdateFactory.zoomIn(), new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				finished[0] = true;
			}

			@Override
			public void onCancel() {
			}
		});
		// The animation finishes only as the looper runs, so finished is read after idle.
		idle();
		assertTrue(finished[0]);
		assertEquals(9, map.getCameraPosition().zoom, 1e-6);
		map.moveCamera(CameraUpdateFactory.zoomOut());
		map.moveCamera(CameraUpdateFactory.zoomBy(-2));
		// zoomOut and then zoomBy(-2) go from 9 to 9 - 1 - 2 = 6.
		assertEquals(6, map.getCameraPosition().zoom, 1e-6);
		map.moveCamera(CameraUpdateFactory.zoomTo(11));
		assertEquals(11, map.getCameraPosition().zoom, 1e-6);

		Point before = map.getProjection().toScreenLocation(ll(10, 20));
		// Scrolling by (50, -30) moves the view right and up, so a fixed point shows 50 pixels
		// further left and 30 lower, within one pixel.
		map.moveCamera(CameraUpdateFactory.scrollBy(50, -30));
		Point after = map.getProjection().toScreenLocation(ll(10, 20));
		assertEquals(before.x - 50, after.x, 1);
		assertEquals(before.y + 30, after.y, 1);

		LatLngBounds bounds = new LatLngBounds(ll(40, -5), ll(50, 10));
		// Fits the bounds with 20 pixels of padding: both corners stay visible and the camera
		// centres on the bounds' longitude.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(visible.contains(ll(40, -5)) && visible.contains(ll(50, 10)));
		assertEquals(bounds.getCenter().longitude, map.getCameraPosition().target.longitude, 1e-6);
	}

	@Test
	public void aCameraIsReportedAtTheZoomTheMapTakes() {
		// The shared view's size is saved so it can be restored at the end.
		int w = view.getWidth(), h = view.getHeight();
		CameraPosition world = new CameraPosition(ll(10, 20), 2, 0, 0);
		view.layout(0, 0, 2000, 2000); // a map this large raises the minimum zoom to 4
		MapView unsized = new MapView(activity, new GoogleMapOptions());
		unsized.onCreate(null);
		unsized.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(world));
		// The camera asked for zoom 2 but reports 4, the zoom the map took rather than the one
		// requested.
		assertEquals(4, unsized.getMap().getCameraPosition().zoom, 1e-6);
		unsized.getMap().moveCamera(CameraUpdateFactory.zoomIn());
		// zoomIn counts from the zoom taken: 4 becomes 5.
		assertEquals(5, unsized.getMap().getCameraPosition().zoom, 1e-6);
		view.layout(0, 0, w, h);
	}

	@Test
	public void latLngBoundsSpanTheirPointsEvenAcrossTheAntimeridian() {
		LatLngBounds b = LatLngBounds.builder().include(ll(10, 20)).include(ll(12, 24)).include(ll(11, 21)).build();
		// The builder keeps the lowest southwest and highest northeast of its points, (10, 20) and
		// (12, 24), so the centre is (11, 22).
		assertEquals(new LatLngBounds(ll(10, 20), ll(12, 24)), b);
		assertEquals(ll(11, 22), b.getCenter());
		assertTrue(b.contains(ll(11, 23)) && !b.contains(ll(13, 23)));
		// including returns bounds grown to take in a point outside them, here latitude 13.
		assertTrue(b.including(ll(13, 23)).contains(ll(13, 23)));

		// From longitude 170 to -170 the short way crosses 180, so the box spans 20 degrees over
		// the antimeridian: it holds -175 and 175 but not 0, and its centre lies at 180 or -180.
		LatLngBounds wrap = LatLngBounds.builder().include(ll(0, 170)).include(ll(5, -170)).build();
		assertTrue(wrap.contains(ll(2, -175)) && wrap.contains(ll(2, 175)) && !wrap.contains(ll(2, 0)));
		assertEquals(180, Math.abs(wrap.getCenter().longitude), 1e-9);
	}

	@Test
	public void projectionConvertsBetweenScreenAndMap() {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll(48.85, 2.35), 10));
		Point centre = map.getProjection().toScreenLocation(ll(48.85, 2.35));
		// The target lands at the centre of the underlying map, within one pixel.
		assertEquals(here.getWidth() / 2, centre.x, 1);
		assertEquals(here.getHeight() / 2, centre.y, 1);
		LatLng back = map.getProjection().fromScreenLocation(new Point(centre.x + 100, centre.y));
		// At zoom 10 the world is 256 * 1024 = 262144 pixels wide, so 100 pixels to the right add
		// 100 * 360 / 262144, about 0.137 degrees of longitude.
		assertEquals(2.35 + 100 * 360 / (256 * 1024.0), back.longitude, 1e-3);

		VisibleRegion region = map.getProjection().getVisibleRegion();
		// With tilt 0 the far corners share one latitude; far lies north of the target and near
		// south of it.
		assertEquals(region.farLeft.latitude, region.farRight.latitude, 0);
		assertTrue(region.farLeft.latitude > 48.85 && region.nearLeft.latitude < 48.85);
		assertTrue(region.latLngBounds.contains(ll(48.85, 2.35)));
	}

	@Test
	public void paddingMovesTheCameraTargetIntoThePaddedArea() {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll(48.85, 2.35), 10));
		// 200 pixels of bottom padding put the target in the middle of the area above it: on a
		// 1000 pixel map, at y 400, while the camera target itself stays put.
		map.setPadding(0, 0, 0, 200);
		idle();
		Point target = map.getProjection().toScreenLocation(ll(48.85, 2.35));
		assertEquals((here.getHeight() - 200) / 2, target.y, 1);
		assertEquals(48.85, map.getCameraPosition().target.latitude, 1e-4);
	}
}
