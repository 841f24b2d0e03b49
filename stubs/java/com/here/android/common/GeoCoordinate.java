// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

public class GeoCoordinate {
	private static final double EARTH_RADIUS = 6371000.0;

	private final double m_latitude;
	private final double m_longitude;
	private final double m_altitude;

	public GeoCoordinate(double latitude, double longitude, double altitude) {
		m_latitude = latitude;
		m_longitude = longitude;
		m_altitude = altitude;
	}

	public double getLatitude() {
		return m_latitude;
	}

	public double getLongitude() {
		return m_longitude;
	}

	public double getAltitude() {
		return m_altitude;
	}

	/**
	 * Great-circle distance in metres.
	 */
	public double distanceTo(GeoCoordinate other) {
		double lat1 = Math.toRadians(m_latitude), lat2 = Math.toRadians(other.m_latitude);
		double dLat = lat2 - lat1, dLng = Math.toRadians(other.m_longitude - m_longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
