/*
 * Wraps a HERE MapMarker so it can be driven through the Google Maps style Marker API, with the
 * MarkerOptions in m_options as the record of every property. Each public setter updates m_options
 * at once and, while attached to a MapView, posts a MapEvent to the shared MapEventQueue whose run
 * calls the matching do* method to change the HERE objects. A flat marker is drawn by a FlatMarker
 * model, and m_mapMarker then carries a transparent icon of the same size that holds the title,
 * dragging and position. An info window is a second transparent marker, m_mapProxyMarker, whose
 * info bubble is shown; for flat markers its anchor is recomputed as the map rotates.
 */
package com.nokia.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.Image;
import com.here.android.mapping.Map;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapMarker;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapRenderListener;
import com.here.android.mapping.MapState;
import com.here.android.mapping.MapView;
import com.nokia.android.gms.maps.GoogleMap;
import com.nokia.maps.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The Marker class which is used in Google Maps API. This class is a wrapper
 * class which enables using HERE MapMarker in Google Maps API.
 * 
 */

public class Marker {
	/**
	 * The HERE marker added to the map; doAddMarker creates it, and it stays null until the posted
	 * add event has run.
	 */
	protected MapMarker m_mapMarker = null;
	/**
	 * Blank marker that shows the info bubble; doShowInfoWindow creates it and sets it back to
	 * null when the window is hidden.
	 */
	protected MapMarker m_mapProxyMarker = null;
	/**
	 * Null before attachment and after removal or clearing; every public setter tests it and posts
	 * nothing while it is null.
	 */
	protected MapView m_mapView = null;
	protected MarkerOptions m_options = null;
	private static final String DEFAULT_MARKER_LDPI = "default_icon_ldpi.png";
	private static final String DEFAULT_MARKER_MDPI = "default_icon_mdpi.png";
	private static final String DEFAULT_MARKER_HDPI = "default_icon_hdpi.png";
	private static final String DEFAULT_MARKER_XHDPI = "default_icon_xhdpi.png";
	/**
	 * Static, so one decoded default icon is shared by all markers, picked for the density of the
	 * first Context that loads it.
	 */
	private static Bitmap m_defaultBitmap = null;
	private boolean m_isInfoShown;
	private Map.MapTransformListener m_mapTransformListener = null;
	private MapRenderListener m_mapRenderListener = null;
	/**
	 * Map orientation last used to place the info bubble of a flat marker, compared on each draw
	 * during a transform.
	 */
	private float m_currentOrientation;
	/**
	 * True while the render listener is registered; it is read and written only inside
	 * synchronized blocks on m_mapView.
	 */
	private boolean m_inTransform = false;
	protected GoogleMap mGoogleMap;
	private FlatMarker mFlatMarker;
	private MapEventQueue mQueue = MapEventQueue.getInstance();

	/**
	 * Adds this marker's map objects to the caller's list for bulk removal without removing them
	 * itself, then detaches so that later setters post no events.
	 */
	protected void collectMapObjectsForClear(List<MapObject> objects) {
		if (null != m_mapMarker) {
			objects.add(m_mapMarker);
		}

		if (null != m_mapProxyMarker) {
			objects.add(m_mapProxyMarker);
		}

		if (null != mFlatMarker) {
			objects.add(mFlatMarker.getModel());
		}

		m_mapView = null;
	}

	/**
	 * Places the bubble once for the current orientation, then registers a render listener only
	 * while a map transform runs, so the per-frame orientation check costs nothing while the map
	 * is still.
	 */
	private void enableInfoBubbleOrientationCorrection() {
		m_currentOrientation = map().getMapState().getOrientation();
		setInfoWindowOrientationFix(m_currentOrientation,
				getInfoAnchor(m_options));

		m_mapRenderListener = new MapRenderListener() {
			@Override
			public void onSizeChanged(int width, int height) {
			}

			@Override
			public void onDrawEnd(boolean error, long counter) {
				// Recomputes the bubble anchor only when the orientation has changed since the
				// last frame.
				if (m_currentOrientation != map().getMapState()
						.getOrientation()) {
					m_currentOrientation = map().getMapState()
							.getOrientation();
					setInfoWindowOrientationFix(m_currentOrientation,
							getInfoAnchor(m_options));
				}
			}
		};

		m_mapTransformListener = new com.here.android.mapping.Map.MapTransformListener() {
			@Override
			public void onMapTransformStart() {
				if ((m_mapRenderListener != null) && (m_mapView != null)) {
					synchronized (m_mapView) {
						m_mapView.addRenderListener(m_mapRenderListener);
						m_inTransform = true;
					}
				}
			}

			@Override
			public void onMapTransformEnd(MapState mapState) {
				if ((m_mapRenderListener != null) && (m_mapView != null)) {
					synchronized (m_mapView) {
						m_mapView.removeRenderListener(m_mapRenderListener);
						m_inTransform = false;
					}
				}
			}
		};

		map().addMapTransformListener(m_mapTransformListener);
	}

	/**
	 * Removes the render listener if a transform is still in progress, then drops both listeners
	 * so doShowInfoWindow can install fresh ones.
	 */
	private void disableInfoBubbleOrientationCorrection() {
		synchronized (m_mapView) {
			if (m_inTransform) {
				m_mapView.removeRenderListener(m_mapRenderListener);
				m_inTransform = false;
			}
		}

		map().removeMapTransformListener(m_mapTransformListener);
		m_mapTransformListener = null;
		m_mapRenderListener = null;
	}

	/**
	 * Maps the fractional info anchor to a pixel anchor for the blank proxy: the offset (0.5 - u,
	 * 1 - v) is scaled to icon pixels, rotated against the map orientation and shifted by half the
	 * icon width. For example, anchor (0.5, 0) on a 40x60 icon at orientation 0 gives (0, 1), then
	 * (0, 60), then (20, 60).
	 */
	private void setInfoWindowOrientationFix(float orientation, PointF anchor) {
		if ((m_mapProxyMarker != null) && (m_mapMarker != null)) {
			float[] ra = { 0.5f - anchor.x, 1.0f - anchor.y };
			Image src = m_mapMarker.getIcon();
			Matrix m = new Matrix();
			m.postScale(src.getWidth(), src.getHeight());
			m.postRotate(-orientation);
			m.postTranslate(src.getWidth() * 0.5f, 0.0f);
			m.mapPoints(ra);
			m_mapProxyMarker.setAnchorPoint(new PointF(ra[0], ra[1]));
		}
	}

	/**
	 * Loads the bundled default icon once per process and caches it in m_defaultBitmap.
	 */
	private static Bitmap getDefaultBitmap(Context ctx) {
		if (m_defaultBitmap != null) {
			return m_defaultBitmap;
		}

		final DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		final int densityDpi = metrics.densityDpi;

		final String fileName;

		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			fileName = DEFAULT_MARKER_LDPI;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			fileName = DEFAULT_MARKER_MDPI;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			fileName = DEFAULT_MARKER_HDPI;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			fileName = DEFAULT_MARKER_XHDPI;
			break;

		// Densities without their own file fall back by size: 480 dpi is above XHIGH (320) and
		// gets the xhdpi image, while 213 dpi gets mdpi.
		default:
			fileName = (densityDpi > DisplayMetrics.DENSITY_XHIGH) ? DEFAULT_MARKER_XHDPI
					: DEFAULT_MARKER_MDPI;
			break;
		}

		byte[] buffer = ResourceManager.getResourceData(ctx,
				"./res/images/" + fileName);
		m_defaultBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		// The decoded image is copied to a mutable ARGB_8888 bitmap before it is cached and
		// shared.
		m_defaultBitmap = m_defaultBitmap.copy(Bitmap.Config.ARGB_8888, true);
		return m_defaultBitmap;
	}

	/**
	 * Returns a new bitmap and leaves the source untouched; a hue of 0 is taken as no recolour and
	 * goes to the alpha-only branch.
	 */
	private static Bitmap modifyBitmap(Bitmap bitmap, float alpha, float hue,
			boolean doHue) {
		Bitmap modifiedBitmap = null;

		if (doHue && (hue > 0.0f)) {
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
					bitmap.getWidth(), bitmap.getHeight());

			float[] hsv = new float[3];
			// Each pixel keeps its brightness but takes the given hue and full saturation, and its
			// own alpha is scaled: pixel alpha 200 with alpha 0.5 becomes 100.
			for (int i = 0; i < pixels.length; ++i) {
				int pixelAlpha = Color.alpha(pixels[i]);
				Color.colorToHSV(pixels[i], hsv);
				hsv[0] = hue;
				hsv[1] = 1.0f;
				pixels[i] = Color.HSVToColor((int) (pixelAlpha * alpha), hsv);
			}
			modifiedBitmap = Bitmap.createBitmap(pixels, bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			modifiedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(modifiedBitmap);
			Paint paint = new Paint();
			// Alpha 0.5 gives paint alpha 127, so the copy is drawn at about half opacity.
			paint.setAlpha((int) (255.0f * alpha));
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}

		return modifiedBitmap;
	}

	/**
	 * When alphaAsHue is true the alpha is baked into the returned pixels, because a FlatMarker
	 * draws the bitmap itself; when it is false alpha is left for setTransparency on the HERE
	 * marker. When nothing needs changing, the cached default bitmap or the descriptor's own
	 * bitmap is returned as it is.
	 */
	private Bitmap getModifiedBitmap(BitmapDescriptor bitmapDescr, float alpha,
			boolean alphaAsHue) {
		Bitmap bitmap;

		if (bitmapDescr == null) {
			bitmap = getDefaultBitmap(m_mapView.getContext());
			if (alphaAsHue && alpha < 1.0f) {
				bitmap = modifyBitmap(bitmap, alpha, 0.0f, false);
			}
		} else {
			if (bitmapDescr.m_isDefault) {
				bitmap = getDefaultBitmap(m_mapView.getContext());
				// A default descriptor with hue enabled is always recoloured; the alpha is folded
				// in only when alphaAsHue is set.
				if (bitmapDescr.m_isHueEnabled) {
					bitmap = modifyBitmap(bitmap, alphaAsHue ? alpha : 1.0f,
							bitmapDescr.m_hue, true);
				} else if (alphaAsHue && alpha < 1.0f) {
					bitmap = modifyBitmap(bitmap, alpha, 0.0f, false);
				}
			} else {
				bitmap = bitmapDescr.m_bitmap;
				if (alphaAsHue && alpha < 1.0f) {
					bitmap = modifyBitmap(bitmap, alpha, 0.0f, false);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Sets the map center to its current value without animation; it is called after each
	 * FlatMarker change so the new state gets drawn.
	 */
	private void requestRedraw() {
		m_mapView.getMap().setCenter(m_mapView.getMap().getCenter(),
				MapAnimation.NONE);
	}

	/**
	 * m_mapView must be set before this is called; otherwise nothing is posted and the marker
	 * never appears.
	 */
	protected void addMarker() {
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doAddMarker();
				}
			});
		}
	}

	/**
	 * The cast exposes the restricted Map API used here for map objects and transform listeners.
	 */
	private com.here.android.restricted.mapping.Map map() {
		return (com.here.android.restricted.mapping.Map) m_mapView.getMap();
	}

	/**
	 * A marker with a transparent icon the size of the bitmap, so it can be tapped, dragged and
	 * anchored like the visible image while drawing nothing.
	 */
	private MapMarker createProxy(GeoCoordinate position, Bitmap bitmap) {
		Bitmap emptyBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Image image = MapFactory.createImage();
		image.setBitmap(emptyBitmap);
		return MapFactory.createMapMarker(position, image);
	}

	/**
	 * Sized like the current main icon and given the current title and snippet, so the bubble
	 * shows them.
	 */
	private MapMarker createInfoBubbleProxy() {
		Image image = m_mapMarker.getIcon();
		Bitmap emptyBitmap = Bitmap.createBitmap((int) image.getWidth(),
				(int) image.getHeight(), Bitmap.Config.ARGB_8888);
		Image proxyImage = MapFactory.createImage();
		proxyImage.setBitmap(emptyBitmap);
		MapMarker proxy = MapFactory.createMapMarker(
				m_mapMarker.getCoordinate(), proxyImage);
		proxy.setDescription(m_options.getSnippet());
		proxy.setTitle(m_options.getTitle());
		return proxy;
	}

	/**
	 * Replaces the proxy's blank bitmap only when the main icon's size has changed, reusing the
	 * proxy's Image object.
	 */
	private void setProxyIcon() {
		if ((m_mapProxyMarker != null) && (m_mapMarker != null)) {
			final Image image = m_mapMarker.getIcon();
			final Image proxyImage = m_mapProxyMarker.getIcon();
			if ((image.getWidth() != proxyImage.getWidth())
					|| (image.getHeight() != proxyImage.getHeight())) {
				final Bitmap emptyBitmap = Bitmap.createBitmap(
						(int) image.getWidth(), (int) image.getHeight(),
						Bitmap.Config.ARGB_8888);
				emptyBitmap.eraseColor(Color.TRANSPARENT);
				proxyImage.setBitmap(emptyBitmap);
				m_mapProxyMarker.setIcon(proxyImage);
			}
		}
	}

	/**
	 * Returns the given image unchanged when it already matches the bitmap's size; otherwise it
	 * returns a new transparent image of that size.
	 */
	private Image createEmptyIcon(Image image, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (image == null || image.getWidth() != width
				|| image.getHeight() != height) {
			Bitmap emptyBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			emptyBitmap.eraseColor(Color.TRANSPARENT);
			image = MapFactory.createImage();
			image.setBitmap(emptyBitmap);
		}
		return image;
	}

	/**
	 * Reads the fractional icon anchor (u, v) from m_options.
	 */
	private PointF getAnchor(MarkerOptions options) {
		float u = m_options.getAnchorU();
		float v = m_options.getAnchorV();
		return new PointF(u, v);
	}

	private PointF getInfoAnchor(MarkerOptions options) {
		float u = m_options.getInfoWindowAnchorU();
		float v = m_options.getInfoWindowAnchorV();
		return new PointF(u, v);
	}

	/**
	 * Builds the HERE objects from m_options alone, so setters that ran before this event still
	 * take effect. Flat markers bake alpha into the FlatMarker bitmap, while other markers use a
	 * rotated or plain icon and setTransparency.
	 */
	private void doAddMarker() {
		LatLng latLng = m_options.getPosition();
		GeoCoordinate geoCoord = MapFactory
				.createGeoCoordinate(latLng.latitude, latLng.longitude);
		BitmapDescriptor icon = m_options.getIcon();

		if (m_options.isFlat()) {
			Bitmap bitmap = getModifiedBitmap(m_options.getIcon(),
					m_options.getAlpha(), true);
			m_mapMarker = createProxy(geoCoord, bitmap);
			m_mapMarker.setIcon(createEmptyIcon(m_mapMarker.getIcon(),
					bitmap));
			mFlatMarker = new FlatMarker(m_mapMarker, null, bitmap);
			mFlatMarker.setRotation(m_options.getRotation());
			mFlatMarker.setAnchor(getAnchor(m_options));
			mFlatMarker.setVisible(m_options.isVisible());
			mFlatMarker.setPosition(geoCoord);
		} else {
			m_mapMarker = MapFactory.createMapMarker();
			m_mapMarker.setCoordinate(geoCoord);
			// A rotation of exactly 0 keeps the unrotated icon path; any other value builds a
			// rotated copy and a rotated anchor.
			if (m_options.getRotation() != 0.0f) {
				setMarkerRotatedIcon(m_options.getRotation(), icon);
				setMarkerRotatedAnchor(m_options.getRotation(),
						getAnchor(m_options), m_mapMarker.getIcon());
			} else {
				setMarkerIcon(icon);
				setMarkerAnchor(getAnchor(m_options), m_mapMarker.getIcon());
			}

			m_mapMarker.setTransparency(m_options.getAlpha());
		}

		m_mapMarker.setDescription(m_options.getSnippet());
		m_mapMarker.setTitle(m_options.getTitle());
		m_mapMarker.setVisible(m_options.isVisible());
		m_mapMarker.setDraggable(m_options.isDraggable());

		// Both objects must be added because the FlatMarker model draws the image and m_mapMarker
		// only carries the invisible hit area and data.
		if (mFlatMarker != null) {
			map().addMapObject(mFlatMarker.getModel());
		}
		map().addMapObject(m_mapMarker);
	}

	/**
	 * Only a real change to an attached marker posts an event; the option itself is recorded
	 * before posting.
	 */
	public void setFlat(boolean flat) {
		if (m_options.isFlat() != flat && m_mapView != null) {
			m_options.flat(flat);
			mQueue.post(new MapEvent(m_mapView, Boolean.valueOf(flat)) {

				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetFlat((Boolean) newValue);
				}

			});
		}
	}

	/**
	 * Switching modes rebuilds everything: the old objects are removed and doAddMarker runs again
	 * under the new flag. An open info window is reattached afterwards, and orientation correction
	 * is stopped first when leaving flat mode because only flat markers use it.
	 */
	private void doSetFlat(boolean flat) {
		if (m_isInfoShown && !flat)
			disableInfoBubbleOrientationCorrection();
		if (mFlatMarker != null) {
			map().removeMapObject(mFlatMarker.getModel());
		}
		mFlatMarker = null;
		map().removeMapObject(m_mapMarker);
		doAddMarker();
		if (m_isInfoShown)
			doShowInfoWindow(true);

	}

	/**
	 * When the add event has not run yet, m_mapMarker is null and nothing is posted, but
	 * doAddMarker later reads the new rotation from m_options.
	 */
	public void setRotation(float rotation) {
		if (rotation != m_options.getRotation() && m_mapView != null) {
			m_options.rotation(rotation);
			if (m_mapMarker != null) {
				mQueue.post(new MapEvent(m_mapView, Float.valueOf(rotation)) {

					@Override
					public void run(Object newValue,
							com.here.android.restricted.mapping.Map map) {
						doSetRotation((Float) newValue);
					}

				});
			}
		}
	}

	/**
	 * The bitmap is enlarged to the bounding box of the rotated image plus 2 pixels, and the
	 * source is drawn rotated about its center. For example, a 40x60 icon at 90 degrees gets a
	 * 60x40 box and a 62x42 bitmap.
	 */
	private static Bitmap rotateBitmap(float rotation, Bitmap src) {
		// calculate size of rotated icon by rotation rectangle clock-wise
		RectF frame = new RectF(-src.getWidth() * 0.5f,
				-src.getHeight() * 0.5f, src.getWidth() * 0.5f,
				src.getHeight() * 0.5f);
		Matrix m = new Matrix();
		m.postRotate(rotation);
		m.mapRect(frame);

		// create new bitmap and rotate icon
		int w = (int) frame.width() + 2;
		int h = (int) frame.height() + 2;
		Bitmap rotated = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(rotated);
		Matrix matrix = new Matrix();
		matrix.postTranslate(-src.getWidth() / 2.0f, -src.getHeight() / 2.0f);
		matrix.postRotate(rotation);
		matrix.postTranslate(rotated.getWidth() / 2.0f,
				rotated.getHeight() / 2.0f);
		c.drawBitmap(src, matrix, null);

		return rotated;
	}

	/**
	 * Turns the unit square around the anchor and returns the anchor's fractional position in the
	 * turned square's bounding box. For example, anchor (0.5, 1) at 90 degrees gives a box from x
	 * 0 to 1 and y -0.5 to 0.5, so the result is (0, 0.5): bottom-center becomes left-middle.
	 */
	private static PointF rotateAnchor(float rotation, PointF anchor) {
		// calculate new anchor by rotation rectangle clock-wise
		RectF frame = new RectF(0.0f, 0.0f, 1.f, 1.f);
		Matrix a = new Matrix();
		a.postTranslate(-anchor.x, -anchor.y);
		a.postRotate(rotation);
		a.mapRect(frame);
		return new PointF(-frame.left / frame.width(), -frame.top
				/ frame.height());
	}

	/**
	 * The fraction comes from m_options, which setAnchor updates before posting, and is then
	 * scaled to the rotated icon: (0, 0.5) on a 62x42 icon gives (0, 21).
	 */
	private void setMarkerRotatedAnchor(float rotation, PointF anchor,
			Image rotatedIcon) {
		PointF rotatedAnchor = rotateAnchor(rotation, getAnchor(m_options));
		rotatedAnchor.x *= rotatedIcon.getWidth();
		rotatedAnchor.y *= rotatedIcon.getHeight();
		m_mapMarker.setAnchorPoint(rotatedAnchor);
	}

	/**
	 * Alpha is not baked in here because non-flat markers apply it through setTransparency.
	 */
	private void setMarkerRotatedIcon(float rotation, BitmapDescriptor desc) {
		// create new bitmap and rotate icon
		Bitmap bitmap = rotateBitmap(rotation, getModifiedBitmap(desc, 1.0f,
				false));

		Image image = MapFactory.createImage();
		image.setBitmap(bitmap);
		m_mapMarker.setIcon(image);
	}

	/**
	 * Converts the fractional anchor to pixels: (0.5, 1) on a 40x60 icon gives (20, 60).
	 */
	private void setMarkerAnchor(PointF anchor, Image icon) {
		m_mapMarker.setAnchorPoint(new PointF(anchor.x * icon.getWidth(),
				anchor.y * icon.getHeight()));
	}

	/**
	 * Flat markers rotate their model only; other markers rebuild the icon and anchor from the
	 * stored icon and anchor.
	 */
	private void doSetRotation(float rotation) {
		if (mFlatMarker != null) {
			mFlatMarker.setRotation(rotation);
			requestRedraw();
		} else {
			if (rotation != 0.0f) {
				setMarkerRotatedIcon(rotation, m_options.getIcon());
				setMarkerRotatedAnchor(rotation, getAnchor(m_options),
						m_mapMarker.getIcon());
			} else {
				setMarkerIcon(m_options.getIcon());
				setMarkerAnchor(getAnchor(m_options), m_mapMarker.getIcon());
			}
		}

	}

	/**
	 * Values outside 0 to 1, unchanged values and calls on a detached marker are ignored.
	 */
	public void setAlpha(float alpha) {
		if (alpha >= 0 && alpha <= 1 && alpha != m_options.getAlpha()
				&& m_mapView != null) {
			m_options.alpha(alpha);
			mQueue.post(new MapEvent(m_mapView, Float.valueOf(alpha)) {

				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetAlpha((Float) newValue);
				}

			});
		}
	}

	/**
	 * A flat marker needs a new bitmap with the alpha baked in; a normal marker just changes its
	 * transparency.
	 */
	private void doSetAlpha(float alpha) {
		if (mFlatMarker != null) {
			mFlatMarker.setBitmap(getModifiedBitmap(m_options.getIcon(),
					alpha, true));
			requestRedraw();
		} else {
			m_mapMarker.setTransparency(alpha);
		}
	}

	public float getAlpha() {
		return m_options.getAlpha();
	}

	public float getRotation() {
		return m_options.getRotation();
	}

	public boolean isFlat() {
		return m_options.isFlat();
	}

	/**
	 * Outside 0 to 1, unchanged or detached calls are ignored, and an event is posted only while
	 * the window is shown; otherwise the next show reads the new value from m_options.
	 */
	public void setInfoWindowAnchor(float anchorU, float anchorV) {
		if (anchorU >= 0.0f && anchorU <= 1.0f && anchorV >= 0.0f
				&& anchorV <= 1.0f
				&& (m_options.getInfoWindowAnchorU() != anchorU || m_options
						.getInfoWindowAnchorV() != anchorV)
				&& m_mapView != null) {
			m_options.infoWindowAnchor(anchorU, anchorV);
			if (m_isInfoShown) {
				mQueue.post(new MapEvent(m_mapView, new PointF(anchorU,
						anchorV)) {
					@Override
					public void run(Object newValue,
							com.here.android.restricted.mapping.Map map) {
						doSetInfoAnchor((PointF) newValue);
					}

				});
			}
		}
	}

	/**
	 * Anchors the blank proxy at (1 - u, 1 - v) of the main icon's pixels: (0.5, 0) on 40x60 gives
	 * (20, 60), the same point the flat-marker formula gives at orientation 0.
	 */
	private void setProxyAnchor(PointF anchor) {
		if ((m_mapMarker != null) && (m_mapProxyMarker != null)) {
			Image image = m_mapMarker.getIcon();
			m_mapProxyMarker.setAnchorPoint(new PointF((1-anchor.x)
					* image.getWidth(), (1-anchor.y) * image.getHeight()));
		}
	}
	
	/**
	 * Flat markers reuse the last known map orientation so the bubble stays aligned with the
	 * rotated map.
	 */
	private void doSetInfoAnchor(PointF anchor) {
		if(m_options.isFlat()) {
			setInfoWindowOrientationFix(m_currentOrientation, anchor);
		} else {
			setProxyAnchor(anchor);	
		}
	}

	public void remove() {
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doRemoveMarker();
				}
			});
		}
	}

	/**
	 * Removes every map object this marker added and stops orientation correction, then detaches
	 * so later setters post nothing.
	 */
	protected void doRemoveMarker() {
		map().removeMapObject(m_mapMarker);
		if (mFlatMarker != null) {
			map().removeMapObject(mFlatMarker.getModel());
		}
		if (m_mapProxyMarker != null) {
			map().removeMapObject(m_mapProxyMarker);
		}
		if (m_mapTransformListener != null) {
			disableInfoBubbleOrientationCorrection();
		}
		m_mapView = null;
	}

	/**
	 * There is no range check, and the option is stored even when the marker is detached; the two
	 * values travel to the event as a list.
	 */
	public void setAnchor(float anchorU, float anchorV) {

		m_options.anchor(anchorU, anchorV);
		if (m_mapView != null) {
			final ArrayList<Float> anchor = new ArrayList<>();
			anchor.add(anchorU);
			anchor.add(anchorV);
			mQueue.post(new MapEvent(m_mapView, anchor) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					ArrayList<Float> anchors = (ArrayList<Float>) newValue;
					PointF point = new PointF(anchors.get(0), anchors.get(1));
					doSetAnchor(point);
				}
			});
		}
	}

	/**
	 * The FlatMarker takes the fraction directly, while other markers convert it to pixels of the
	 * current, possibly rotated, icon.
	 */
	private void doSetAnchor(PointF anchor) {
		if (mFlatMarker != null) {
			mFlatMarker.setAnchor(anchor);
			requestRedraw();
		} else {
			Image image = m_mapMarker.getIcon();
			if (m_options.getRotation() == 0.0f) {
				setMarkerAnchor(anchor, image);
			} else {
				setMarkerRotatedAnchor(m_options.getRotation(), anchor, image);
			}
		}
	}

	/**
	 * A null icon is ignored, and unlike setTitle the option is stored only while the marker is
	 * attached.
	 */
	public void setIcon(BitmapDescriptor icon) {
		if (icon != null) {
			if (m_mapView != null) {
				m_options.icon(icon);
				mQueue.post(new MapEvent(m_mapView, icon) {
					@Override
					public void run(Object newValue,
							com.here.android.restricted.mapping.Map map) {
						doSetIcon((BitmapDescriptor) newValue);
					}

				});
			}
		}
	}

	/**
	 * A default descriptor takes the icon of a newly created HERE marker, with its hue when
	 * enabled, instead of the bundled images. A custom bitmap is written into the existing Image,
	 * which is then set again so the marker picks up the change.
	 */
	private void setMarkerIcon(BitmapDescriptor desc) {
		if (desc == null || desc.m_isDefault) {
			MapMarker bitmapMarker;
			if (desc != null && desc.m_isHueEnabled) {
				bitmapMarker = MapFactory.createMapMarker(desc.m_hue);
			} else {
				bitmapMarker = MapFactory.createMapMarker();
			}
			m_mapMarker.setIcon(bitmapMarker.getIcon());
		} else {
			m_mapMarker.getIcon().setBitmap(desc.m_bitmap);
			m_mapMarker.setIcon(m_mapMarker.getIcon());
		}
	}

	/**
	 * The flat branch reads the icon from m_options, which setIcon has already updated. Afterwards
	 * an open info window gets a resized proxy and a fresh anchor, because both depend on the
	 * icon's size.
	 */
	private void doSetIcon(BitmapDescriptor icon) {
		if (mFlatMarker == null) {

			if (m_options.getRotation() != 0.0f) {
				setMarkerRotatedIcon(m_options.getRotation(), icon);
				setMarkerRotatedAnchor(m_options.getRotation(),
						getAnchor(m_options), m_mapMarker.getIcon());
			} else {
				setMarkerIcon(icon);
				setMarkerAnchor(getAnchor(m_options), m_mapMarker.getIcon());
			}
		} else {
			Bitmap bitmap = getModifiedBitmap(m_options.getIcon(),
					m_options.getAlpha(), true);
			mFlatMarker.setBitmap(bitmap);
			m_mapMarker.setIcon(createEmptyIcon(m_mapMarker.getIcon(), bitmap));
			requestRedraw();
		}

		if (m_isInfoShown) {
			setProxyIcon();
			if (m_options.isFlat()) {
				setInfoWindowOrientationFix(m_currentOrientation,
						getInfoAnchor(m_options));
			} else {
				setProxyAnchor(getInfoAnchor(m_options));
			}
		}
	}

	/**
	 * Derived from hashCode, which depends on the options, so the id changes whenever a property
	 * changes and equal markers share an id.
	 */
	public String getId() {
		return Integer.toString(hashCode());
	}

	public void setPosition(LatLng position) {
		if (position != null) {
			if (m_mapView != null) {
				m_options.position(position);
				mQueue.post(new MapEvent(m_mapView, position) {
					@Override
					public void run(Object newValue,
							com.here.android.restricted.mapping.Map map) {
						doSetPosition((LatLng) newValue);
					}

				});
			}
		}
	}

	/**
	 * Moves the main marker, the flat model and any open bubble proxy together so they stay on one
	 * coordinate.
	 */
	private void doSetPosition(LatLng position) {
		GeoCoordinate coord = MapFactory.createGeoCoordinate(position.latitude,
				position.longitude);
		m_mapMarker.setCoordinate(coord);
		if (mFlatMarker != null) {
			mFlatMarker.setPosition(coord);
			requestRedraw();
		}
		if (m_mapProxyMarker != null) {
			m_mapProxyMarker.setCoordinate(coord);
		}
	}

	public LatLng getPosition() {
		return m_options.getPosition();
	}

	public void setTitle(String title) {
		m_options.title(title);
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView, title) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetTitle((String) newValue);
				}

			});
		}
	}

	/**
	 * Only m_mapMarker's title is changed; the bubble proxy copied the title when it was created.
	 */
	private void doSetTitle(String title) {
		m_mapMarker.setTitle(title);
	}

	public String getTitle() {
		return m_options.getTitle();
	}

	public void setSnippet(String snippet) {
		m_options.snippet(snippet);
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView, snippet) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetSnippet((String) newValue);
				}

			});
		}
	}

	private void doSetSnippet(String snippet) {
		m_mapMarker.setDescription(snippet);
	}

	public String getSnippet() {
		return m_options.getSnippet();
	}

	public void setDraggable(boolean draggable) {
		m_options.draggable(draggable);
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView, draggable) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetDraggable((Boolean) newValue);
				}
			});
		}
	}

	private void doSetDraggable(boolean draggable) {
		m_mapMarker.setDraggable(draggable);
	}

	public boolean isDraggable() {
		return m_options.isDraggable();
	}

	/**
	 * The flag is set before the event runs, so isInfoWindowShown reports the request at once;
	 * hidden markers never open a window.
	 */
	public void showInfoWindow() {
		if (m_options.isVisible()) {
			if (m_mapView != null) {
				m_isInfoShown = true;
				mQueue.post(new MapEvent(m_mapView, m_isInfoShown) {

					@Override
					public void run(Object newValue,
							com.here.android.restricted.mapping.Map map) {
						doShowInfoWindow((Boolean) newValue);
					}
				});
			}
		}
	}

	/**
	 * Only a window that is currently shown can be hidden, so repeated calls post nothing.
	 */
	public void hideInfoWindow() {
		if (m_isInfoShown && m_mapView != null) {
			m_isInfoShown = false;
			mQueue.post(new MapEvent(m_mapView, m_isInfoShown) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doShowInfoWindow((Boolean) newValue);
				}
			});
		}
	}

	/**
	 * On show, the proxy is created and added only once and its anchor is always reapplied; flat
	 * markers then install orientation correction if it is not already running. On hide, the proxy
	 * is removed and set back to null so the next show rebuilds it from the current icon, title
	 * and snippet.
	 */
	private void doShowInfoWindow(Boolean newValue) {
		if (newValue) {
			if (m_mapProxyMarker == null) {
				m_mapProxyMarker = createInfoBubbleProxy();
				map().addMapObject(m_mapProxyMarker);
				m_mapProxyMarker.showInfoBubble();
			}
			setProxyAnchor(new PointF(m_options.getInfoWindowAnchorU(), m_options.getInfoWindowAnchorV()));
			if (m_options.isFlat() && m_mapTransformListener == null) {
				enableInfoBubbleOrientationCorrection();
			}
		} else {
			if (m_mapProxyMarker != null) {
				m_mapProxyMarker.hideInfoBubble();
				map().removeMapObject(m_mapProxyMarker);
				m_mapProxyMarker = null;
			}
			if (m_options.isFlat()) {
				disableInfoBubbleOrientationCorrection();
			}
		}
	}

	public boolean isInfoWindowShown() {
		return m_isInfoShown;
	}

	public void setVisible(boolean visible) {
		m_options.visible(visible);
		if (m_mapView != null) {
			mQueue.post(new MapEvent(m_mapView, visible) {
				@Override
				public void run(Object newValue,
						com.here.android.restricted.mapping.Map map) {
					doSetVisible((Boolean) newValue);
				}
			});
		}
	}

	/**
	 * The bubble follows the marker's visibility only while the info window is shown.
	 */
	private void doSetVisible(Boolean visible) {
		if (null != m_mapMarker) {
			m_mapMarker.setVisible(visible);
		}
		if (null != mFlatMarker) {
			mFlatMarker.getModel().setVisible(visible);
		}
		if (m_isInfoShown && m_mapProxyMarker != null) {
			if (visible) {
				m_mapProxyMarker.showInfoBubble();
			} else {
				m_mapProxyMarker.hideInfoBubble();
			}
		}
	}

	public boolean isVisible() {
		return m_options.isVisible();
	}

	/**
	 * Two markers are equal when all their option values and icon descriptor fields match; the map
	 * objects, the view and the info window state are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null || !(obj instanceof Marker))
			return false;

		Marker other = (Marker) obj;
		if ((m_options == null || other.m_options == null)
				&& other.m_options != m_options)
			return false;

		boolean result = true;
		BitmapDescriptor ourIcon = m_options.getIcon();
		BitmapDescriptor otherIcon = other.m_options.getIcon();
		if (ourIcon != null) {
			if (otherIcon != null) {
				result = ourIcon.m_isDefault == otherIcon.m_isDefault
						&& ourIcon.m_isHueEnabled == otherIcon.m_isHueEnabled
						&& ourIcon.m_hue == otherIcon.m_hue
						&& (ourIcon.m_bitmap != null ? ourIcon.m_bitmap
								.equals(otherIcon.m_bitmap)
								: otherIcon.m_bitmap == null);
			} else {
				result = false;
			}
		} else {
			if (other.m_options.getIcon() != null) {
				result = false;
			}
		}

		return isVisible() == other.isVisible()
				&& isDraggable() == other.isDraggable()
				&& m_options.getAnchorU() == other.m_options.getAnchorU()
				&& m_options.getAnchorV() == other.m_options.getAnchorV()
				&& result
				&& (getPosition() != null ? getPosition().equals(
						other.getPosition()) : other.getPosition() == null)
				&& (getSnippet() != null ? getSnippet().equals(
						other.getSnippet()) : other.getSnippet() == null)
				&& (getTitle() != null ? getTitle().equals(other.getTitle())
						: other.getTitle() == null)
				&& isFlat() == other.isFlat()
				&& getRotation() == other.getRotation()
				&& getAlpha() == other.getAlpha()
				&& m_options.getInfoWindowAnchorU() == other.m_options
						.getInfoWindowAnchorU()
				&& m_options.getInfoWindowAnchorV() == other.m_options
						.getInfoWindowAnchorV();
	}

	/**
	 * Hashes the same fields that equals compares, using 31 as the multiplier and 1231 or 1237 for
	 * booleans. The value changes whenever a setter changes an option, which matters for markers
	 * held as hash keys.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		if (m_options != null) {
			BitmapDescriptor icon = m_options.getIcon();
			result = prime * result
					+ ((m_options.isVisible()) ? 1231 : 1237);
			result = prime * result
					+ ((m_options.isDraggable()) ? 1231 : 1237);
			result = prime * result
					+ Float.floatToIntBits(m_options.getAnchorU());
			result = prime * result
					+ Float.floatToIntBits(m_options.getAnchorV());
			result = prime * result
					+ ((icon != null && icon.m_bitmap != null) ? icon.m_bitmap
							.hashCode() : 0);
			result = prime * result
					+ ((icon != null) ? (icon.m_isDefault ? 1231 : 1237) : 0);
			result = prime * result
					+ ((icon != null) ? (icon.m_isHueEnabled ? 1231 : 1237) : 0);
			result = prime * result
					+ ((icon != null) ? Float.floatToIntBits(icon.m_hue) : 0);
			result = prime * result
					+ ((m_options.getPosition() != null) ? m_options
							.getPosition().hashCode() : 0);
			result = prime * result
					+ ((m_options.getSnippet() != null) ? m_options
							.getSnippet().hashCode() : 0);
			result = prime * result
					+ ((m_options.getTitle() != null) ? m_options.getTitle()
							.hashCode() : 0);
			result = prime * result
					+ (m_options.isFlat() ? 1231 : 1237);
			result = prime * result
					+ Float.floatToIntBits(m_options.getAlpha());
			result = prime * result
					+ Float.floatToIntBits(m_options.getRotation());
			result = prime * result
					+ Float.floatToIntBits(m_options.getInfoWindowAnchorU());
			result = prime * result
					+ Float.floatToIntBits(m_options.getInfoWindowAnchorV());
		}
		return result;
	}

}
