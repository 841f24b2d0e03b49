// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

/**
 * A box from its north-west to its south-east corner; it crosses the antimeridian when the
 * east edge has a smaller longitude than the west edge.
 */
public class GeoBoundingBox {
	private final GeoCoordinate m_topLeft;
	private final GeoCoordinate m_bottomRight;

	public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
		m_topLeft = topLeft;
		m_bottomRight = bottomRight;
	}

	public GeoCoordinate getTopLeft() {
		return m_topLeft;
	}

	public GeoCoordinate getBottomRight() {
		return m_bottomRight;
	}

	/**
	 * Longitude span in degrees, going east from the west edge.
	 */
	public double getWidth() {
		double w = m_bottomRight.getLongitude() - m_topLeft.getLongitude();
		return w < 0 ? w + 360 : w;
	}

	public GeoCoordinate getCenter() {
		double lng = m_topLeft.getLongitude() + getWidth() / 2;
		if (lng > 180) {
			lng -= 360;
		}
		return new GeoCoordinate((m_topLeft.getLatitude() + m_bottomRight.getLatitude()) / 2, lng, 0);
	}

	public boolean contains(GeoCoordinate c) {
		if (c.getLatitude() > m_topLeft.getLatitude() || c.getLatitude() < m_bottomRight.getLatitude()) {
			return false;
		}
		double d = c.getLongitude() - m_topLeft.getLongitude();
		if (d < 0) {
			d += 360;
		}
		return d <= getWidth();
	}
}
