// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a map. It draws nothing itself; once laid out it gives its map its size and reports a
 * drawn frame to its render listeners.
 */
public class MapView extends ViewGroup {
	private Map m_map;
	private final View m_surface;
	private final MapGesture m_gesture = new MapGesture();
	private final List<MapEventListener> m_eventListeners = new ArrayList<MapEventListener>();
	private final List<MapRenderListener> m_renderListeners = new ArrayList<MapRenderListener>();
	private MapMarkerDragListener m_dragListener;
	private long m_frames;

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

	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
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
				l.onDrawEnd(false, ++m_frames);
			}
		}
	}
}
