// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.here.android.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a map. It draws nothing itself; once laid out it gives its map its size and reports a
 * drawn frame to its render listeners. Of the gestures it takes taps (on markers or on the map)
 * and drags of draggable markers.
 */
public class MapView extends ViewGroup {
	private static final float BUBBLE_WIDTH = 200;
	private static final float BUBBLE_HEIGHT = 60;
	private Map m_map;
	private final View m_surface;
	private final MapGesture m_gesture = new MapGesture();
	private final List<MapEventListener> m_eventListeners = new ArrayList<MapEventListener>();
	private final List<MapRenderListener> m_renderListeners = new ArrayList<MapRenderListener>();
	private MapMarkerDragListener m_dragListener;
	private long m_frames;
	private MapMarker m_touchedMarker;
	private boolean m_dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_surface = new View(context);
		addView(m_surface);
	}

	public void setMap(Map map) {
		m_map = map;
		requestLayout();
	}

	public Map getMap() {
		return m_map;
	}

	public void addMapEventListener(MapEventListener listener) {
		synchronized (m_eventListeners) {
			if (!m_eventListeners.contains(listener)) {
				m_eventListeners.add(listener);
			}
		}
	}

	public void removeMapEventListener(MapEventListener listener) {
		synchronized (m_eventListeners) {
			m_eventListeners.remove(listener);
		}
	}

	public void setMapMarkerDragListener(MapMarkerDragListener listener) {
		m_dragListener = listener;
	}

	public void addRenderListener(MapRenderListener listener) {
		synchronized (m_renderListeners) {
			if (!m_renderListeners.contains(listener)) {
				m_renderListeners.add(listener);
			}
		}
	}

	public void removeRenderListener(MapRenderListener listener) {
		synchronized (m_renderListeners) {
			m_renderListeners.remove(listener);
		}
	}

	public MapGesture getMapGesture() {
		return m_gesture;
	}

	/**
	 * Does nothing in this stub, whereas the HERE SDK's MapView pauses its map rendering here;
	 * onResume below is likewise empty instead of resuming it.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!(m_map instanceof com.here.android.restricted.mapping.Map)) {
			return false;
		}
		com.here.android.restricted.mapping.Map map = (com.here.android.restricted.mapping.Map) m_map;
		PointF p = new PointF(event.getX(), event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_touchedMarker = markerAt(map, p);
			m_dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (m_touchedMarker != null && m_touchedMarker.isDraggable() && m_dragListener != null) {
				if (!m_dragging) {
					m_dragging = true;
					m_dragListener.onMarkerDragStart(m_touchedMarker);
				}
				m_touchedMarker.setCoordinate(map.pixelToGeo(p));
				m_dragListener.onMarkerDrag(m_touchedMarker);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (m_dragging) {
				m_dragListener.onMarkerDragEnd(m_touchedMarker);
			} else {
				List<ViewObject> selected = new ArrayList<ViewObject>();
				if (m_touchedMarker != null) {
					selected.add(m_touchedMarker);
				}
				for (MapEventListener l : new ArrayList<MapEventListener>(m_eventListeners)) {
					if (selected.isEmpty() ? l.onTap(p) : l.onMapObjectsSelected(selected)) {
						break;
					}
				}
			}
			m_touchedMarker = null;
			return true;
		default:
			return true;
		}
	}

	/**
	 * The info bubble (a box of BUBBLE_WIDTH x BUBBLE_HEIGHT above its marker's anchor) or else
	 * the topmost visible marker whose icon covers the pixel.
	 */
	private static MapMarker markerAt(com.here.android.restricted.mapping.Map map, PointF p) {
		List<MapObject> objects = map.getMapObjects();
		for (MapObject o : objects) {
			if (o instanceof MapMarker && ((MapMarker) o).isInfoBubbleVisible()) {
				PointF at = map.geoToPixel(((MapMarker) o).getCoordinate());
				if (Math.abs(p.x - at.x) < BUBBLE_WIDTH / 2 && p.y < at.y && p.y > at.y - BUBBLE_HEIGHT) {
					return ((MapMarker) o).infoBubble();
				}
			}
		}
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i) instanceof MapMarker && objects.get(i).isVisible()) {
				MapMarker m = (MapMarker) objects.get(i);
				PointF at = map.geoToPixel(m.getCoordinate());
				PointF anchor = m.getAnchorPoint() != null ? m.getAnchorPoint() : new PointF();
				float left = at.x - anchor.x, top = at.y - anchor.y;
				if (p.x >= left && p.x < left + m.getIcon().getWidth() && p.y >= top && p.y < top + m.getIcon().getHeight()) {
					return m;
				}
			}
		}
		return null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top;
		m_surface.layout(0, 0, width, height);
		if (m_map instanceof com.here.android.restricted.mapping.Map) {
			com.here.android.restricted.mapping.Map map = (com.here.android.restricted.mapping.Map) m_map;
			boolean resized = map.getWidth() != width || map.getHeight() != height;
			map.setSize(width, height);
			List<MapRenderListener> listeners;
			synchronized (m_renderListeners) {
				listeners = new ArrayList<MapRenderListener>(m_renderListeners);
			}
			for (MapRenderListener l : listeners) {
				if (resized) {
					l.onSizeChanged(width, height);
				}
				// This stub reports a frame only when it is laid out: renderTime carries the
				// running count of those layouts and invalidated is always false. The HERE SDK
				// reports each frame it actually draws, with the time that drawing took.
				l.onDrawEnd(false, ++m_frames);
			}
		}
	}
}
