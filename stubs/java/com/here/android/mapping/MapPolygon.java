// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoPolygon;

import java.util.List;

public class MapPolygon extends MapObject {
	private final GeoPolygon m_polygon;
	private final List<GeoPolygon> m_holes;
	private int m_fillColor;
	private int m_lineColor;
	private int m_lineWidth;
	private boolean m_geodesic;

	MapPolygon(GeoPolygon polygon, List<GeoPolygon> holes) {
		super(MapObjectType.POLYGON);
		m_polygon = polygon;
		m_holes = holes;
	}

	public List<GeoPolygon> getHoles() {
		return m_holes;
	}

	public void setFillColor(int color) {
		m_fillColor = color;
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
