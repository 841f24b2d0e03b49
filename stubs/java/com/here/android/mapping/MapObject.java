// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.ViewObject;

/**
 * Something drawn on a map.
 */
public abstract class MapObject extends ViewObject {
	private final MapObjectType m_type;
	private MapOverlayType m_overlayType = MapOverlayType.ROAD_OVERLAY;
	private boolean m_visible = true;
	private int m_zIndex;

	MapObject(MapObjectType type) {
		m_type = type;
	}

	public MapObjectType getType() {
		return m_type;
	}

	public void setOverlayType(MapOverlayType type) {
		m_overlayType = type;
	}

	public void setVisible(boolean visible) {
		m_visible = visible;
	}

	public boolean isVisible() {
		return m_visible;
	}

	public void setZIndex(int zIndex) {
		m_zIndex = zIndex;
	}

	public int getZIndex() {
		return m_zIndex;
	}
}
