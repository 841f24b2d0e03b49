// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPolygon;
import com.here.android.common.GeoPolyline;
import com.here.android.common.GeoPosition;
import com.here.android.common.Image;
import com.here.android.common.PositioningManager;

import java.util.List;

/**
 * Creates the engine and everything placed on a map. Initialisation always succeeds and answers
 * at once.
 */
public final class MapFactory {
	// Size and colour of the default marker icon.
	private static final int DEFAULT_ICON_WIDTH = 32;
	private static final int DEFAULT_ICON_HEIGHT = 48;
	private static final float DEFAULT_ICON_HUE = 0;

	private static Context s_context;
	private static MapEngine s_engine;
	private static PositioningManager s_positioningManager;

	private MapFactory() {
	}

	/**
	 * The engine lives as long as the application it was started for.
	 */
	public static synchronized void initFactory(Context context, FactoryInitListener listener) {
		if (s_context != context.getApplicationContext()) {
			s_context = context.getApplicationContext();
			s_positioningManager = new PositioningManager(s_context);
			s_engine = new MapEngine();
		}
		listener.onFactoryInitializationCompleted(InitError.NONE);
	}

	public static MapEngine getMapEngine() {
		return s_engine;
	}

	public static PositioningManager getPositioningManager() {
		return s_positioningManager;
	}

	public static GeoCoordinate createGeoCoordinate(double latitude, double longitude) {
		return new GeoCoordinate(latitude, longitude, 0);
	}

	public static GeoBoundingBox createGeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
		return new GeoBoundingBox(topLeft, bottomRight);
	}

	public static GeoPosition createGeoPosition(GeoCoordinate coordinate) {
		return new GeoPosition(coordinate);
	}

	public static Image createImage() {
		return new Image();
	}

	public static MapMarker createMapMarker() {
		return createMapMarker(DEFAULT_ICON_HUE);
	}

	public static MapMarker createMapMarker(GeoCoordinate coordinate, Image icon) {
		return new MapMarker(coordinate, icon);
	}

	/**
	 * A marker with the default icon in the given hue.
	 */
	public static MapMarker createMapMarker(float hue) {
		Bitmap bitmap = Bitmap.createBitmap(DEFAULT_ICON_WIDTH, DEFAULT_ICON_HEIGHT, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
		Image icon = new Image();
		icon.setBitmap(bitmap);
		return new MapMarker(null, icon);
	}

	public static MapLocalModel createMapLocalModel() {
		return new MapLocalModel();
	}

	public static LocalMesh createLocalMesh() {
		return new LocalMesh();
	}

	public static MapCircle createMapCircle(double radius, GeoCoordinate center) {
		return new MapCircle(radius, center);
	}

	public static GeoPolyline createGeoPolyline(List<GeoCoordinate> points) {
		return new GeoPolyline(points);
	}

	public static MapPolyline createMapPolyline(GeoPolyline polyline) {
		return new MapPolyline(polyline);
	}

	public static GeoPolygon createGeoPolygon(List<GeoCoordinate> points) {
		return new GeoPolygon(points);
	}

	public static MapPolygon createMapPolygon(GeoPolygon polygon, List<GeoPolygon> holes) {
		return new MapPolygon(polygon, holes);
	}
}
