// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoPolyline;

public class MapPolyline extends MapObject {
	private final GeoPolyline m_polyline;
	private int m_lineColor;
	private int m_lineWidth;
	private boolean m_geodesic;

	MapPolyline(GeoPolyline polyline) {
		super(MapObjectType.POLYLINE);
		m_polyline = polyline;
	}

	public GeoPolyline getPolyline() {
		return m_polyline;
	}

	public void setLineColor(int color) {
		m_lineColor = color;
	}

	public void setLineWidth(int width) {
		m_lineWidth = width;
	}

	public void setGeodesicEnabled(boolean enabled) {
		m_geodesic = enabled;
	}
}
