// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.restricted.mapping;

import com.here.android.mapping.MapOverlayType;

/**
 * A layer of raster tiles drawn over the map between two zoom levels.
 */
public abstract class MapRasterTileSource {
	private String m_cachePrefix;
	private int m_zIndex;
	// Zoom levels 0 to 20 where the tiles show.
	private final boolean[] m_shown = { true, true, true, true, true, true, true, true, true, true, true, true, true,
			true, true, true, true, true, true, true, true };
	private MapOverlayType m_overlayType = MapOverlayType.ROAD_OVERLAY;

	public abstract boolean hasTile(int x, int y, int zoom);

	public abstract byte[] getTile(int x, int y, int zoom);

	public void setCachePrefix(String prefix) {
		m_cachePrefix = prefix;
	}

	public void setZIndex(int zIndex) {
		m_zIndex = zIndex;
	}

	public void showAtZoomRange(int min, int max) {
		java.util.Arrays.fill(m_shown, min, max + 1, true);
	}

	public void hideAtZoomRange(int min, int max) {
		java.util.Arrays.fill(m_shown, min, max + 1, false);
	}

	public boolean isShownAt(int zoom) {
		return m_shown[zoom];
	}

	public void setOverlayType(MapOverlayType type) {
		m_overlayType = type;
	}
}
