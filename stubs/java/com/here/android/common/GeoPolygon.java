// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolygon {
	private final List<GeoCoordinate> m_points;

	public GeoPolygon(List<GeoCoordinate> points) {
		m_points = new ArrayList<GeoCoordinate>(points);
	}
}
