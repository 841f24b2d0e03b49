// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

/**
 * A position fix. Values not known are reported as UNKNOWN.
 */
public class GeoPosition {
	static final double UNKNOWN = 1.073741824E9;

	private final GeoCoordinate m_coordinate;
	private final double m_heading;
	private final double m_speed;
	private final double m_accuracy;

	public GeoPosition(GeoCoordinate coordinate) {
		this(coordinate, UNKNOWN, UNKNOWN, UNKNOWN);
	}

	GeoPosition(GeoCoordinate coordinate, double heading, double speed, double accuracy) {
		m_coordinate = coordinate;
		m_heading = heading;
		m_speed = speed;
		m_accuracy = accuracy;
	}

	public GeoCoordinate getCoordinate() {
		return m_coordinate;
	}

	public double getHeading() {
		return m_heading;
	}

	public double getSpeed() {
		return m_speed;
	}

	public double getLatitudeAccuracy() {
		return m_accuracy;
	}

	public double getLongitudeAccuracy() {
		return m_accuracy;
	}

	public boolean isValid() {
		return m_coordinate != null;
	}
}
