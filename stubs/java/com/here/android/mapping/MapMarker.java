// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.graphics.PointF;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.Image;

public class MapMarker extends MapObject {
	private Image m_icon;
	private PointF m_anchor;
	private GeoCoordinate m_coordinate;
	private String m_title;
	private String m_description;
	private boolean m_draggable;
	private float m_transparency = 1;
	private boolean m_infoBubbleVisible;
	// The bubble is its own view object: a tap on it is reported as this object.
	private MapMarker m_infoBubble;

	MapMarker(GeoCoordinate coordinate, Image icon) {
		super(MapObjectType.MARKER);
		m_coordinate = coordinate;
		m_icon = icon;
	}

	public Image getIcon() {
		return m_icon;
	}

	public void setIcon(Image icon) {
		m_icon = icon;
	}

	/**
	 * Pixel of the icon that sits on the coordinate.
	 */
	public void setAnchorPoint(PointF anchor) {
		m_anchor = anchor;
	}

	public PointF getAnchorPoint() {
		return m_anchor;
	}

	public GeoCoordinate getCoordinate() {
		return m_coordinate;
	}

	public void setCoordinate(GeoCoordinate coordinate) {
		m_coordinate = coordinate;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public void setDraggable(boolean draggable) {
		m_draggable = draggable;
	}

	public boolean isDraggable() {
		return m_draggable;
	}

	public void setTransparency(float transparency) {
		m_transparency = transparency;
	}

	public void showInfoBubble() {
		m_infoBubbleVisible = true;
	}

	public void hideInfoBubble() {
		m_infoBubbleVisible = false;
	}

	public boolean isInfoBubbleVisible() {
		return m_infoBubbleVisible;
	}

	public int getInfoBubbleHashCode() {
		return infoBubble().hashCode();
	}

	MapMarker infoBubble() {
		if (m_infoBubble == null) {
			m_infoBubble = new MapMarker(m_coordinate, null);
		}
		return m_infoBubble;
	}
}
