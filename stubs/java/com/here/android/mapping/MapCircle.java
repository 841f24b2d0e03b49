// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoCoordinate;

public class MapCircle extends MapObject {
	private double m_radius;
	private GeoCoordinate m_center;
	private int m_fillColor;
	private int m_lineColor;
	private int m_lineWidth;

	MapCircle(double radius, GeoCoordinate center) {
		super(MapObjectType.CIRCLE);
		m_radius = radius;
		m_center = center;
	}

	public void setCenter(GeoCoordinate center) {
		m_center = center;
	}

	public void setRadius(double radius) {
		m_radius = radius;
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
}
