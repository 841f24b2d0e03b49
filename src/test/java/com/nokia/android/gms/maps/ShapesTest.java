/*
 * Checks that the wrapper's shapes, overlays and bounds become the matching engine objects on
 * `here`. Each test adds something through `map`, finds the engine objects by class with drawn()
 * or reads here.getRasterTileSources(), and checks geometry, visibility, z-order and removal. The
 * touch helpers send raw MotionEvents to `view` at the screen point the projection gives for a
 * LatLng, so clicks and drags go through the real touch path. Some tests detach the engine map
 * with setMap(null) to check that changes made before it is attached are replayed or dropped once
 * it comes back.
 */
package com.nokia.android.gms.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.view.MotionEvent;

import com.here.android.mapping.MapCircle;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapLocalModel;
import com.here.android.mapping.MapMarker;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapPolygon;
import com.here.android.mapping.MapPolyline;
import com.here.android.restricted.mapping.MapRasterTileSource;
import com.nokia.android.gms.maps.model.BitmapDescriptorFactory;
import com.nokia.android.gms.maps.model.Circle;
import com.nokia.android.gms.maps.model.CircleOptions;
import com.nokia.android.gms.maps.model.GroundOverlayOptions;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.LatLngBounds;
import com.nokia.android.gms.maps.model.Marker;
import com.nokia.android.gms.maps.model.MarkerOptions;
import com.nokia.android.gms.maps.model.Polygon;
import com.nokia.android.gms.maps.model.PolygonOptions;
import com.nokia.android.gms.maps.model.Polyline;
import com.nokia.android.gms.maps.model.PolylineOptions;
import com.nokia.android.gms.maps.model.Tile;
import com.nokia.android.gms.maps.model.TileOverlay;
import com.nokia.android.gms.maps.model.TileOverlayOptions;
import com.nokia.android.gms.maps.model.TileProvider;
import com.nokia.android.gms.maps.model.UrlTileProvider;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShapesTest extends MapTestBase {

	/**
	 * Keeps the engine's object order, so get(0) is the first object of that type still on the
	 * map. The result is an empty list when there is none.
	 */
	private <T extends MapObject> List<T> drawn(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (MapObject o : here.getMapObjects()) {
			if (type.isInstance(o)) {
				found.add(type.cast(o));
			}
		}
		return found;
	}

	/**
	 * Every event uses down time 0, event time 0 and meta state 0. The coordinates are in view
	 * pixels.
	 */
	private void touch(int action, Point p) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
	}

	/**
	 * The position is projected through the current camera, so the camera must be placed before
	 * this call.
	 */
	private void tap(LatLng at) {
		tap(map.getProjection().toScreenLocation(at));
	}

	/**
	 * A down and an up at the same point count as a tap. idle lets the work the tap posts run
	 * before anything is asserted.
	 */
	private void tap(Point p) {
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
		idle();
	}

	@Test
	public void markersShowTheirIconAndInfoWindowAndCanBeDragged() {
		// The camera is centred on the marker, so the marker's screen point lies inside the view.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll(45, 5), 12));
		final List<String> events = new ArrayList<String>();
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker m) {
				events.add("click " + m.getTitle());
				return false;
			}
		});
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker m) {
				events.add("info " + m.getTitle());
			}
		});
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker m) {
				events.add("drag");
			}

			@Override
			public void onMarkerDrag(Marker m) {
			}

			@Override
			public void onMarkerDragEnd(Marker m) {
				events.add("dropped");
			}
		});
		// The icon is 20 by 30 with anchor (0.5, 0.5). The engine anchor is in pixels: 0.5*20 = 10
		// and 0.5*30 = 15.
		Marker marker = map.addMarker(new MarkerOptions().position(ll(45, 5)).title("Stade").draggable(true)
				.anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888))));
		MapMarker drawn = drawn(MapMarker.class).get(0);
		assertEquals(20, drawn.getIcon().getWidth());
		assertEquals(10, drawn.getAnchorPoint().x, 0);
		assertEquals(15, drawn.getAnchorPoint().y, 0);

		// The tap fires the click listener and shows the info window. The info window is drawn as
		// a second engine marker, at index 1.
		tap(ll(45, 5));
		assertTrue(marker.isInfoWindowShown());
		MapMarker bubble = drawn(MapMarker.class).get(1);
		assertTrue(bubble.isInfoBubbleVisible());
		PointF at = here.geoToPixel(bubble.getCoordinate());
		// A tap 10 pixels above the bubble's coordinate lands on the bubble and fires the
		// info-window listener.
		tap(new Point((int) at.x, (int) at.y - 10));
		assertEquals(Arrays.asList("click Stade", "info Stade"), events);

		// The window is hidden first so that the press below lands on the marker, not on the
		// bubble.
		marker.hideInfoWindow();
		idle();
		Point p = map.getProjection().toScreenLocation(ll(45, 5));
		// Down on the marker, a move of 40 pixels to the right, then up gives one drag start and
		// one drag end. onMarkerDrag records nothing. Moving right goes east, so longitude grows
		// past 5.
		touch(MotionEvent.ACTION_DOWN, p);
		p.offset(40, 0);
		touch(MotionEvent.ACTION_MOVE, p);
		touch(MotionEvent.ACTION_UP, p);
		assertEquals(Arrays.asList("click Stade", "info Stade", "drag", "dropped"), events);
		assertTrue(marker.getPosition().longitude > 5);

		marker.setVisible(false);
		assertFalse(drawn.isVisible());
		marker.remove();
		assertTrue(drawn(MapMarker.class).isEmpty());

		// defaultMarker takes a hue, not a bitmap, yet the engine icon must still have a real
		// height.
		map.addMarker(new MarkerOptions().position(ll(45, 5)).icon(BitmapDescriptorFactory.defaultMarker(120)));
		assertTrue(drawn(MapMarker.class).get(0).getIcon().getHeight() > 0);
	}

	@Test
	public void polylinesAndPolygonsWithHolesAreRedrawnWhenTheirPointsChange() {
		Polyline line = map.addPolyline(new PolylineOptions().add(ll(0, 0), ll(1, 1)).width(4).zIndex(1));
		assertEquals(2, drawn(MapPolyline.class).get(0).getPolyline().getAllPoints().size());
		// setPoints replaces the engine polyline instead of adding one, so the map still holds one
		// polyline, now with 3 points.
		line.setPoints(Arrays.asList(ll(0, 0), ll(1, 1), ll(2, 0)));
		assertEquals(1, drawn(MapPolyline.class).size());
		assertEquals(3, drawn(MapPolyline.class).get(0).getPolyline().getAllPoints().size());

		// A square with one triangular hole becomes one engine polygon with one hole. Clearing the
		// holes and then reshaping it still leaves just one polygon.
		Polygon polygon = map.addPolygon(new PolygonOptions().add(ll(0, 0), ll(0, 4), ll(4, 4), ll(4, 0))
				.addHole(Arrays.asList(ll(1, 1), ll(1, 2), ll(2, 2))));
		assertEquals(1, drawn(MapPolygon.class).get(0).getHoles().size());
		polygon.setHoles(new ArrayList<List<LatLng>>());
		polygon.setPoints(Arrays.asList(ll(0, 0), ll(0, 3), ll(3, 0)));
		assertEquals(1, drawn(MapPolygon.class).size());
		assertTrue(drawn(MapPolygon.class).get(0).getHoles().isEmpty());

		// remove drops only the polyline. clear then drops the polygon that is left.
		line.remove();
		assertTrue(drawn(MapPolyline.class).isEmpty());
		map.clear();
		assertTrue(here.getMapObjects().isEmpty());
	}

	@Test
	public void circlesStackWithTheOtherShapesByZIndex() {
		map.addPolyline(new PolylineOptions().add(ll(0, 0), ll(1, 1)).zIndex(1));
		Circle circle = map.addCircle(new CircleOptions().center(ll(0, 0)).radius(1000).zIndex(2));
		assertTrue(drawn(MapCircle.class).get(0).getZIndex() > drawn(MapPolyline.class).get(0).getZIndex());
		circle.setZIndex(0.5f);
		assertEquals(500, drawn(MapCircle.class).get(0).getZIndex());
	}

	@Test
	public void groundOverlaysArePlacedByPositionOrByBounds() {
		Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		// 1000 is the overlay width. The engine local model is anchored at the given position.
		map.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(image))
				.position(ll(45, 5), 1000));
		assertEquals(45, drawn(MapLocalModel.class).get(0).getAnchor().getLatitude(), 1e-9);

		// Anchor (0, 0) is the image's top-left, which is the north-west corner of the bounds.
		// That gives latitude 12 from the north-east corner and longitude 20 from the south-west
		// corner.
		map.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromBitmap(image))
				.positionFromBounds(new LatLngBounds(ll(10, 20), ll(12, 24))).anchor(0, 0).visible(false).zIndex(3));
		MapLocalModel byBounds = drawn(MapLocalModel.class).get(1);
		assertEquals(12, byBounds.getAnchor().getLatitude(), 1e-9);
		assertEquals(20, byBounds.getAnchor().getLongitude(), 1e-9);
		assertFalse(byBounds.isVisible());
		assertEquals(3000, byBounds.getZIndex());
	}

	@Test
	public void tileOverlaysServeTheTilesOfTheirProvider() throws Exception {
		// The provider returns these bytes for column 0 and NO_TILE for any other column. The
		// engine source must give the bytes back unchanged, and null for NO_TILE.
		final byte[] png = { 1, 2, 3 };
		TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new TileProvider() {
			@Override
			public Tile getTile(int x, int y, int zoom) {
				return x == 0 ? new Tile(256, 256, png) : NO_TILE;
			}
		}));
		MapRasterTileSource bytes = here.getRasterTileSources().get(0);
		assertArrayEquals(png, bytes.getTile(0, 0, 1));
		assertNull(bytes.getTile(1, 0, 1));
		// Once the overlay is hidden, the engine source reports itself as not shown at zoom 5.
		overlay.setVisible(false);
		assertFalse(bytes.isShownAt(5));

		// The URL provider points at a local file, so the tile fetched for (3, 4, 5) is that
		// file's content.
		final File file = File.createTempFile("tile", ".png");
		Files.write(file.toPath(), png);
		map.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
			@Override
			public URL getTileUrl(int x, int y, int zoom) {
				try {
					return file.toURI().toURL();
				} catch (MalformedURLException e) {
					throw new IllegalStateException(e);
				}
			}
		}));
		assertArrayEquals(png, here.getRasterTileSources().get(1).getTile(3, 4, 5));
		file.delete();

		map.addMarker(new MarkerOptions().position(ll(1, 1)));
		// clear removes the raster tile sources as well as the map objects.
		map.clear();
		assertTrue(here.getRasterTileSources().isEmpty());
		assertTrue(here.getMapObjects().isEmpty());
	}

	@Test
	public void shapesRemovedOrClearedStayOffTheMapEvenBeforeItIsReady() {
		// While detached, adds and removes are only recorded. Shapes removed before setMap(here)
		// must not appear once the engine map is attached again.
		view.getMapViewInternalImpl().setMap(null);
		map.addPolygon(new PolygonOptions().add(ll(0, 0), ll(0, 1), ll(1, 1))).remove();
		map.addPolyline(new PolylineOptions().add(ll(0, 0), ll(1, 1))).remove();
		view.getMapViewInternalImpl().setMap(here);
		idle();
		assertTrue(here.getMapObjects().isEmpty());

		// Changes made after remove or clear must not put the shape back: setHoles after remove,
		// and setPoints after clear.
		Polygon polygon = map.addPolygon(new PolygonOptions().add(ll(0, 0), ll(0, 1), ll(1, 1)));
		polygon.remove();
		polygon.setHoles(new ArrayList<List<LatLng>>());
		Polyline line = map.addPolyline(new PolylineOptions().add(ll(0, 0), ll(1, 1)));
		map.clear();
		line.setPoints(Arrays.asList(ll(0, 0), ll(2, 2)));
		assertTrue(here.getMapObjects().isEmpty());
	}

	@Test
	public void infoWindowAskedForBeforeTheMapIsReadyShowsOnceItIs() {
		// The marker and its window request are both made while detached. Once attached, the
		// bubble is the second engine marker and must be visible.
		view.getMapViewInternalImpl().setMap(null);
		Marker marker = map.addMarker(new MarkerOptions().position(ll(45, 5)).title("Stade"));
		marker.setVisible(true);
		marker.showInfoWindow();
		view.getMapViewInternalImpl().setMap(here);
		idle();
		assertTrue(drawn(MapMarker.class).get(1).isInfoBubbleVisible());
	}

	@Test
	public void markerIconsAreReadFromFilesAndSurviveAParcel() throws Exception {
		// fromFile resolves the name against the app's files directory.
		File icon = new File(GoogleMap.getApplicationContext().getFilesDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(icon);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertNotNull(BitmapDescriptorFactory.fromFile("icon.png"));
		// None of the process's open descriptors may point at the icon, which shows that fromFile
		// closed the stream it read from.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			Path target = Files.isSymbolicLink(fd.toPath()) ? Files.readSymbolicLink(fd.toPath()) : null;
			assertNotEquals(icon.getCanonicalFile().toPath(), target);
		}

		Parcel parcel = Parcel.obtain();
		new MarkerOptions().position(ll(1, 2)).icon(BitmapDescriptorFactory.defaultMarker(120)).writeToParcel(parcel, 0);
		// The read position is reset to 0, because writing leaves it at the end of the data.
		parcel.setDataPosition(0);
		MarkerOptions back = MarkerOptions.CREATOR.createFromParcel(parcel);
		assertNotNull(back.getIcon());
		assertEquals(ll(1, 2), back.getPosition());
	}

	@Test
	public void tileProvidersMayHaveNoTileYet() {
		// A null Tile and a null URL both make the engine source return null instead of throwing.
		map.addTileOverlay(new TileOverlayOptions().tileProvider(new TileProvider() {
			@Override
			public Tile getTile(int x, int y, int zoom) {
				return null;
			}
		}));
		map.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
			@Override
			public URL getTileUrl(int x, int y, int zoom) {
				return null;
			}
		}));
		assertNull(here.getRasterTileSources().get(0).getTile(0, 0, 1));
		assertNull(here.getRasterTileSources().get(1).getTile(0, 0, 1));
	}

	@Test
	public void latLngBoundsAreTheSmallestBoxEvenAcrossTheAntimeridian() {
		// The box that crosses the antimeridian, from 170 east to -170, spans 20 degrees, against
		// 340 the other way. 175 already lies inside it, so including it changes nothing.
		LatLngBounds wrap = LatLngBounds.builder().include(ll(0, 170)).include(ll(5, -170)).include(ll(0, 175))
				.include(ll(5, -175)).build();
		assertEquals(new LatLngBounds(ll(0, 170), ll(5, -170)), wrap);
		assertEquals(wrap, new LatLngBounds(ll(0, 170), ll(5, -170)).including(ll(2, 175)));
		LatLngBounds wide = LatLngBounds.builder().include(ll(0, -100)).include(ll(0, 0)).include(ll(0, 120)).build();
		// The box runs from -100 to 120. Reaching 130 eastward costs 10 degrees, while reaching it
		// westward from -100 costs 130, so the north-east corner moves to 130.
		assertEquals(ll(0, 130), wide.including(ll(0, 130)).northeast);
	}

	@Test
	public void latLngBoundsMadeBeforeTheMapEngineStartsHaveTheirCornersAndCentre() throws Exception {
		// MapFactory's static engine is cleared so LatLngBounds is tested without it. The finally
		// block puts it back for the tests that follow.
		Field engine = MapFactory.class.getDeclaredField("s_engine");
		engine.setAccessible(true);
		Object started = engine.get(null);
		engine.set(null, null);
		try {
			LatLngBounds wrap = new LatLngBounds(ll(0, 170), ll(10, -170));
			assertEquals(ll(0, 170), wrap.southwest);
			assertEquals(180, wrap.getCenter().longitude, 1e-9);
			assertEquals(145, new LatLngBounds(ll(0, 100), ll(10, -170)).getCenter().longitude, 1e-9);
			LatLngBounds wide = LatLngBounds.builder().include(ll(0, -100)).include(ll(0, 0)).include(ll(0, 120)).build();
			// This box does not wrap, so its centre is (-100 + 120) / 2 = 10.
			assertEquals(10, wide.getCenter().longitude, 1e-9);
		} finally {
			engine.set(null, started);
		}
	}
}
