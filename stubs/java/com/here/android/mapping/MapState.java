// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoCoordinate;

/**
 * The camera of a map at one moment.
 */
public class MapState {
	private final GeoCoordinate m_center;
	private final double m_zoomLevel;
	private final float m_tilt;
	private final float m_orientation;

	public MapState(GeoCoordinate center, double zoomLevel, float tilt, float orientation) {
		m_center = center;
		m_zoomLevel = zoomLevel;
		m_tilt = tilt;
		m_orientation = orientation;
	}

	public GeoCoordinate getCenter() {
		return m_center;
	}

	public double getZoomLevel() {
		return m_zoomLevel;
	}

	public float getTilt() {
		return m_tilt;
	}

	public float getOrientation() {
		return m_orientation;
	}
}
