package com.nokia.android.gms.maps.model;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapCircle;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapOverlayType;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;

import java.util.List;

/**
 * A circle with first order geospatial attributes on earth surface: center,
 * radius, stroke color and width and fill color.
 * 
 * @see GoogleMap#addCircle
 */
public class Circle {

	/**
	 * Must be set before addCircle or any setter, since every posted event and map() use it.
	 */
	protected MapView m_mapView;
	/**
	 * Holds the current values; setters update it at once and the native circle later on the event
	 * queue, so getters can show a value the map does not yet draw.
	 */
	protected CircleOptions m_options; // Circle Options
	/**
	 * Created only inside the queued add event; null before that event runs and after
	 * collectMapObjectsForClear.
	 */
	private MapCircle m_circle;
	private final MapEventQueue mQueue;

	public Circle() {
		mQueue = MapEventQueue.getInstance();
		
	};

	// gather native circle objects for later clear
	protected void collectMapObjectsForClear(List<MapObject> mapObjectList) {
		if (null != m_circle) {
			mapObjectList.add(m_circle);
		}
		// The reference is dropped here; removing the collected objects is left to the caller.
		m_circle = null;
	}

	// get proxy
	private Map map() {
		return (Map) m_mapView.getMap();
	}

	/**
	 * @hide
	 */
	protected void addCircle() {
		// The native circle is built on the map event queue, not on the calling thread.
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object context, Map map) {
				doAddCircle();
			}
		});
	}

	private void doAddCircle() {

		// The center must be set in the options before this runs; a null center throws here.
		LatLng latlng = m_options.getCenter();
		GeoCoordinate gcoord = MapFactory.createGeoCoordinate(latlng.latitude,
				latlng.longitude);
		m_circle = MapFactory.createMapCircle(m_options.getRadius(), gcoord);
		m_circle.setOverlayType(MapOverlayType.ROAD_OVERLAY);
		m_circle.setFillColor(m_options.getFillColor());
		m_circle.setLineColor(m_options.getStrokeColor());
		// Stroke width is truncated to int, so a width of 2.9 pixels draws as 2.
		m_circle.setLineWidth((int) m_options.getStrokeWidth());
		m_circle.setZIndex((int) (m_options.getZIndex() * 1000));
		map().addMapObject(m_circle); // add circle to map
		m_circle.setVisible(m_options.isVisible()); // this ensures that the
													// map() display is
													// consistent with
													// visibility
	}

	/**
	 * Returns the center of this circle.
	 */
	public LatLng getCenter() {
		return m_options.getCenter();
	}

	/**
	 * Returns the fill color of this circle. The fill color is the color
	 * inside the circle, in the integer format specified by {@link Color}.
	 * 
	 * @see #setFillColor
	 */
	public int getFillColor() {
		return m_options.getFillColor();
	}

	/**
	 * Returns this circle's identifier.
	 */
	public String getId() {
		// Derived from hashCode, so the id changes whenever radius, colors, stroke width or center
		// change, and equal circles share an id.
		return Integer.toString(this.hashCode()); // Dummy Implementation
	}

	@Override
	public int hashCode() {

		int result = 123;
		// Radius is folded to an int as Double.hashCode does: the high 32 bits XOR the low 32
		// bits.
		long radius = Double.doubleToLongBits(getRadius());
		int radiusInt = (int) (radius ^ (radius >>> 32));
		result = 31 * result + radiusInt;
		result = 31 * result + getStrokeColor();
		// Truncated in the hash, so widths 2.2 and 2.8 hash alike while equals still tells them
		// apart.
		result = 31 * result + (int) getStrokeWidth();
		result = 31 * result + getFillColor();
		result = 31 * result + getCenter().hashCode();
		return result;
	}

	/**
	 * Returns whether this circle is equal to the given object. Two circles are
	 * equal if they have the same center, radius, fill color, stroke width and
	 * stroke color.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Circle) {
			// Z-index and visibility are neither compared nor hashed, so circles differing only in
			// those are equal.
			result = (((Circle) o).getCenter().equals(getCenter()))
					&& (((Circle) o).getRadius() == getRadius())
					&& (((Circle) o).getFillColor() == getFillColor())
					&& (((Circle) o).getStrokeColor() == getStrokeColor())
					&& (((Circle) o).getStrokeWidth() == getStrokeWidth());
		}
		return result;
	}

	/**
	 * Returns the radius of this circle, in meters.
	 */
	public double getRadius() {
		return m_options.getRadius();
	}

	/**
	 * Returns the stroke color of this circle.
	 * 
	 * @see #setStrokeColor
	 * @return color representation
	 */
	public int getStrokeColor() {
		return m_options.getStrokeColor();
	}

	/**
	 * Returns the stroke width of this circle, in screen pixels.
	 * 
	 * @see #setStrokeWidth
	 */
	public float getStrokeWidth() {
		return m_options.getStrokeWidth();
	}

	/**
	 * Returns the zIndex of the circle.
	 * 
	 */
	public float getZIndex() {
		return m_options.getZIndex();
	}

	/**
	 * Returns {@code true} if this circle is visible.
	 * 
	 */
	public boolean isVisible() {
		return m_options.isVisible();
	}

	/**
	 * Removes this circle from the map.
	 * 
	 * @see GoogleMap#addCircle
	 */
	public void remove() {
		// Removal is queued like every other native update.
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object context, Map map) {
				removeCircle();
			}
		});
	}

	/**
	 * @hide
	 */
	protected void removeCircle() {
		// Reads m_circle when the event runs; it is null if the add has not run or the objects
		// were already collected.
		map().removeMapObject(m_circle);
	}

	/**
	 * Sets the center of this circle.
	 * 
	 * @param center
	 */
	public void setCenter(LatLng center) {
		// Rejected before anything is stored or queued.
		if (center == null) {
			throw new NullPointerException();
		}
		m_options.center(center);
		// The value travels as the event context, so each event applies the value of its own call
		// rather than whatever the options hold when it runs.
		mQueue.post(new MapEvent(m_mapView, center) {
			@Override
			public void run(Object context, Map map) {
				doSetCenter((LatLng) context);
			}
		});
	}

	private void doSetCenter(LatLng center) {
		GeoCoordinate gcoord = MapFactory.createGeoCoordinate(center.latitude,
				center.longitude);
		m_circle.setCenter(gcoord);
	}

	/**
	 * Sets the fill color of this circle.
	 * <p/>
	 * The fill color is the color inside the circle, in the integer format
	 * specified by {@link Color}. To set the fill Color with an hexadecimal
	 * value then Color.parseColor must be used. To set the Color with RGB
	 * component Color.rgb must be used with R,G,B being converted to the range
	 * 0-255 before calling setFillColor.
	 * 
	 * @param color
	 *            color
	 */
	public void setFillColor(int color) {
		m_options.fillColor(color);
		// The int is boxed to Integer here; the cast in run must match that boxed type.
		mQueue.post(new MapEvent(m_mapView, color) {
			@Override
			public void run(Object context, Map map) {
				doSetFillColor((Integer) context);
			}
		});
	}

	private void doSetFillColor(int color) {
		m_circle.setFillColor(color);
	}

	/**
	 * Sets the radius of this circle, in meters.
	 * 
	 * @param radius
	 *            in meters
	 * @throws IllegalArgumentException
	 *             if the radius is negative
	 */
	public void setRadius(double radius) {

		// Zero is allowed; only negative radii are rejected.
		if (radius < 0) {
			throw new IllegalArgumentException();
		}
		m_options.radius(radius);
		// Boxed to Double; the cast in run relies on that type.
		mQueue.post(new MapEvent(m_mapView, radius) {
			@Override
			public void run(Object context, Map map) {
				doSetRadius((Double) context);
			}
		});
	}

	private void doSetRadius(double radius) {
		m_circle.setRadius(radius);
	}

	/**
	 * Sets the stroke color of this circle.
	 * <p/>
	 * The stroke color is the color of this circle outline, in the integer
	 * format specified by {@link Color}. To set the stroke Color with an
	 * hexadecimal value then Color.parseColor must be used. To set the Color
	 * with RGB component Color.rgb must be used with R,G,B being converted to
	 * the range 0-255 before calling setStrokeColor.
	 * 
	 * @param color
	 */
	public void setStrokeColor(int color) {
		m_options.strokeColor(color);
		mQueue.post(new MapEvent(m_mapView, color) {
			@Override
			public void run(Object context, Map map) {
				doSetStrokeColor((Integer) context);
			}
		});
	}

	private void doSetStrokeColor(int color) {
		m_circle.setLineColor(color);
	}

	/**
	 * Sets the stroke width of this circle, in screen pixels.
	 * 
	 * @param width
	 * @throws IllegalArgumentException
	 *             if width is negative
	 */
	public void setStrokeWidth(float width) {
		// Zero width is allowed; only negative widths are rejected.
		if (width < 0) {
			throw new IllegalArgumentException();
		}
		m_options.strokeWidth(width);
		mQueue.post(new MapEvent(m_mapView, width) {
			@Override
			public void run(Object context, Map map) {
				doSetStrokeWidth((Float) context);
			}
		});
	}

	private void doSetStrokeWidth(float width) {
		// Truncated to int, as when the circle is first added.
		m_circle.setLineWidth((int) width);
	}

	/**
	 * Sets the circle visibility.
	 * 
	 * @param visible
	 *            Boolean value
	 */
	public void setVisible(boolean visible) {
		m_options.visible(visible);
		mQueue.post(new MapEvent(m_mapView, visible) {
			@Override
			public void run(Object context, Map map) {
				doSetVisible((Boolean) context);
			}
		});
	}

	private void doSetVisible(boolean visibility) {
		m_circle.setVisible(visibility);
	}

	/**
	 * Sets the z-index for the circle.
	 * 
	 * @param zIndex
	 */
	public void setZIndex(float zIndex) {
		m_options.zIndex(zIndex);
		mQueue.post(new MapEvent(m_mapView, zIndex) {
			@Override
			public void run(Object context, Map map) {
				doSetZIndex((Float) context);
			}
		});
	}

	private void doSetZIndex(float zIndex) {
		m_circle.setZIndex((int) (zIndex * 1000));
	}
}
