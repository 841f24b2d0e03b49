// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.restricted.mapping;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapBitmapEventListener;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapState;
import com.here.android.mapping.PositionIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A map: its camera, layers and objects. Nothing is rendered; geo and pixel positions convert by
 * plain Web Mercator (256 pixels for the world at zoom 0), the centre sitting at the transform
 * centre. Every camera change ends at once and is reported to the transform listeners.
 */
public class Map implements com.here.android.mapping.Map {
	private static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double MIN_ZOOM = 0;
	private static final double MAX_ZOOM = 20;

	private GeoCoordinate m_center = new GeoCoordinate(0, 0, 0);
	private double m_zoomLevel = 2;
	private float m_tilt;
	private float m_orientation;
	private int m_width;
	private int m_height;
	private PointF m_transformCenter;
	private String m_scheme = "normal.day";
	private boolean m_traffic;
	private boolean m_landmarks;
	private boolean m_extrudedBuildings;
	private boolean m_streetLevelCoverage;
	private boolean m_venueTiles;
	private int m_venueFloor;
	private InfoBubbleAdapter m_infoBubbleAdapter;
	private final PositionIndicator m_positionIndicator = new PositionIndicator();
	private final List<MapObject> m_objects = new ArrayList<MapObject>();
	private final List<MapRasterTileSource> m_tileSources = new ArrayList<MapRasterTileSource>();
	private final List<MapTransformListener> m_transformListeners = new ArrayList<MapTransformListener>();

	Map() {
	}

	/**
	 * Given by the MapView that shows this map, once laid out.
	 */
	public void setSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	// Camera

	@Override
	public GeoCoordinate getCenter() {
		return m_center;
	}

	@Override
	public void setCenter(GeoCoordinate center, MapAnimation animation) {
		setCenter(center, animation, -1, -1, -1);
	}

	/**
	 * A negative zoom, orientation or tilt keeps the current one.
	 */
	public void setCenter(GeoCoordinate center, MapAnimation animation, double zoomLevel, float orientation, float tilt) {
		// The animation argument is not used, unlike the SDK, which moves the camera along the
		// given MapAnimation; the same holds for every other camera setter here that takes one.
		m_center = center;
		if (zoomLevel >= 0) {
			m_zoomLevel = clampZoom(zoomLevel);
		}
		if (orientation >= 0) {
			m_orientation = orientation;
		}
		if (tilt >= 0) {
			m_tilt = tilt;
		}
		transformed();
	}

	public float getTilt() {
		return m_tilt;
	}

	public void setTilt(float tilt) {
		setTilt(tilt, MapAnimation.NONE);
	}

	public void setTilt(float tilt, MapAnimation animation) {
		m_tilt = tilt;
		transformed();
	}

	public float getOrientation() {
		return m_orientation;
	}

	public void setOrientation(float orientation) {
		m_orientation = orientation;
		transformed();
	}

	public double getZoomLevel() {
		return m_zoomLevel;
	}

	public double getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setZoomLevel(double zoomLevel) {
		setZoomLevel(zoomLevel, MapAnimation.NONE);
	}

	public void setZoomLevel(double zoomLevel, MapAnimation animation) {
		m_zoomLevel = clampZoom(zoomLevel);
		transformed();
	}

	/**
	 * Zooms keeping the geo point under the focus pixel where it is.
	 */
	public void setZoomLevel(double zoomLevel, PointF focus, MapAnimation animation) {
		GeoCoordinate fixed = pixelToGeo(focus);
		m_zoomLevel = clampZoom(zoomLevel);
		if (fixed != null) {
			PointF moved = geoToPixel(fixed);
			PointF c = transformCenter();
			m_center = pixelToGeo(new PointF(c.x + moved.x - focus.x, c.y + moved.y - focus.y));
		}
		transformed();
	}

	/**
	 * Centres the box and takes the largest zoom at which it fits into width x height pixels.
	 */
	public void zoomTo(GeoBoundingBox box, int width, int height, MapAnimation animation, float orientation) {
		double x0 = worldX(box.getTopLeft().getLongitude());
		double xSpan = box.getWidth() / 360;
		double y0 = worldY(box.getTopLeft().getLatitude());
		double y1 = worldY(box.getBottomRight().getLatitude());
		double scale = Math.min(width / Math.max(xSpan, 1e-12), height / Math.max(y1 - y0, 1e-12)) / TILE_SIZE;
		m_zoomLevel = clampZoom(Math.log(scale) / Math.log(2));
		m_center = toGeo(x0 + xSpan / 2, (y0 + y1) / 2);
		m_orientation = orientation;
		transformed();
	}

	public MapState getMapState() {
		return new MapState(m_center, m_zoomLevel, m_tilt, m_orientation);
	}

	public void setTransformCenter(PointF center) {
		m_transformCenter = center;
	}

	public void addMapTransformListener(MapTransformListener listener) {
		synchronized (m_transformListeners) {
			if (!m_transformListeners.contains(listener)) {
				m_transformListeners.add(listener);
			}
		}
	}

	public void removeMapTransformListener(MapTransformListener listener) {
		synchronized (m_transformListeners) {
			m_transformListeners.remove(listener);
		}
	}

	private void transformed() {
		List<MapTransformListener> listeners;
		synchronized (m_transformListeners) {
			listeners = new ArrayList<MapTransformListener>(m_transformListeners);
		}
		for (MapTransformListener l : listeners) {
			l.onMapTransformStart();
		}
		MapState state = getMapState();
		for (MapTransformListener l : listeners) {
			l.onMapTransformEnd(state);
		}
	}

	private static double clampZoom(double zoomLevel) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
	}

	// Web Mercator: world coordinates are fractions of the world, 0..1 from west and from north.

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static GeoCoordinate toGeo(double x, double y) {
		double longitude = x * 360 - 180;
		longitude -= 360 * Math.floor((longitude + 180) / 360);
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoCoordinate(latitude, longitude, 0);
	}

	private double worldPixels() {
		return TILE_SIZE * Math.pow(2, m_zoomLevel);
	}

	private PointF transformCenter() {
		return m_transformCenter != null ? m_transformCenter : new PointF(m_width / 2f, m_height / 2f);
	}

	public PointF geoToPixel(GeoCoordinate coordinate) {
		double dx = worldX(coordinate.getLongitude()) - worldX(m_center.getLongitude());
		dx -= Math.floor(dx + 0.5);
		double dy = worldY(coordinate.getLatitude()) - worldY(m_center.getLatitude());
		PointF c = transformCenter();
		return new PointF((float) (c.x + dx * worldPixels()), (float) (c.y + dy * worldPixels()));
	}

	/**
	 * Null for a pixel north or south of the world.
	 */
	public GeoCoordinate pixelToGeo(PointF pixel) {
		PointF c = transformCenter();
		double y = worldY(m_center.getLatitude()) + (pixel.y - c.y) / worldPixels();
		if (y < 0 || y > 1) {
			return null;
		}
		return toGeo(worldX(m_center.getLongitude()) + (pixel.x - c.x) / worldPixels(), y);
	}

	public GeoBoundingBox getBoundingBox() {
		PointF c = transformCenter();
		double x = worldX(m_center.getLongitude()), y = worldY(m_center.getLatitude());
		double west = x - c.x / worldPixels(), east = x + (m_width - c.x) / worldPixels();
		double north = Math.max(0, y - c.y / worldPixels()), south = Math.min(1, y + (m_height - c.y) / worldPixels());
		if (east - west >= 1) {
			return new GeoBoundingBox(new GeoCoordinate(toGeo(0, north).getLatitude(), -180, 0),
					new GeoCoordinate(toGeo(0, south).getLatitude(), 180, 0));
		}
		return new GeoBoundingBox(toGeo(west, north), toGeo(east, south));
	}

	// Objects and layers

	public void addMapObject(MapObject object) {
		m_objects.add(object);
	}

	public void removeMapObject(MapObject object) {
		m_objects.remove(object);
	}

	public void removeMapObjects(List<MapObject> objects) {
		m_objects.removeAll(objects);
	}

	public List<MapObject> getMapObjects() {
		return m_objects;
	}

	/**
	 * The adapter is only stored in this stub and nothing asks it for bubble contents, unlike the
	 * SDK, which calls it when an info bubble is shown.
	 */
	public void setInfoBubbleAdapter(InfoBubbleAdapter adapter) {
		m_infoBubbleAdapter = adapter;
	}

	public PositionIndicator getPositionIndicator() {
		return m_positionIndicator;
	}

	/**
	 * Sources are only collected in this stub and never asked for tiles, unlike the SDK, which
	 * fetches tiles from them while drawing the map.
	 */
	public void addRasterTileSource(MapRasterTileSource source) {
		m_tileSources.add(source);
	}

	public void removeRasterTileSource(MapRasterTileSource source) {
		m_tileSources.remove(source);
	}

	public List<MapRasterTileSource> getRasterTileSources() {
		return m_tileSources;
	}

	/**
	 * Hands over a width x height picture of the map: the stand-in draws the scheme's ground
	 * colour only.
	 */
	public void getBitmapAsync(int width, int height, MapBitmapEventListener listener) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(m_scheme.startsWith("normal") ? Color.rgb(0xE8, 0xE4, 0xD8) : Color.rgb(0x3B, 0x5E, 0x2B));
		// The listener is called before this method returns, on the caller's thread, unlike the
		// SDK, which delivers the bitmap later.
		listener.onGetBitmapCompleted(bitmap);
	}

	public boolean isTrafficInfoVisible() {
		return m_traffic;
	}

	public void setTrafficInfoVisible(boolean visible) {
		m_traffic = visible;
	}

	public boolean isLandmarksVisible() {
		return m_landmarks;
	}

	public void setLandmarksVisible(boolean visible) {
		m_landmarks = visible;
	}

	public boolean isExtrudedBuildingsVisible() {
		return m_extrudedBuildings;
	}

	public void setExtrudedBuildingsVisible(boolean visible) {
		m_extrudedBuildings = visible;
	}

	public boolean isStreetLevelCoverageVisible() {
		return m_streetLevelCoverage;
	}

	public void setStreetLevelCoverageVisible(boolean visible) {
		m_streetLevelCoverage = visible;
	}

	public String getMapScheme() {
		return m_scheme;
	}

	public void setMapScheme(String scheme) {
		m_scheme = scheme;
	}

	public boolean isVenueMapTilesVisible() {
		return m_venueTiles;
	}

	public void setVenueMapTilesVisible(boolean visible) {
		m_venueTiles = visible;
	}

	/**
	 * The range is ignored in this stub, unlike the SDK, which hides venue tiles between those
	 * zoom levels.
	 */
	public void setVenueMapHiddenZoomRange(double min, double max) {
	}

	public int getVenueMapFloor() {
		return m_venueFloor;
	}

	public void setVenueMapFloor(int floor) {
		m_venueFloor = floor;
	}
}
