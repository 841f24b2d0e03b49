// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes its fixes from the platform's location providers and hands each one to its listeners.
 */
public class PositioningManager {
	private final Context m_context;
	private final List<PositionListener> m_listeners = new ArrayList<PositionListener>();
	private GeoPosition m_position;
	private LocationMethod m_method = LocationMethod.NONE;
	private boolean m_started;

	private final LocationListener m_platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			LocationMethod method = LocationManager.GPS_PROVIDER.equals(l.getProvider())
					? LocationMethod.GPS : LocationMethod.NETWORK;
			double accuracy = l.hasAccuracy() ? l.getAccuracy() : GeoPosition.UNKNOWN;
			GeoPosition pos = new GeoPosition(new GeoCoordinate(l.getLatitude(), l.getLongitude(), l.getAltitude()),
					l.hasBearing() ? l.getBearing() : GeoPosition.UNKNOWN,
					l.hasSpeed() ? l.getSpeed() : GeoPosition.UNKNOWN, accuracy);
			List<PositionListener> listeners;
			synchronized (m_listeners) {
				m_position = pos;
				m_method = method;
				listeners = new ArrayList<PositionListener>(m_listeners);
			}
			for (PositionListener listener : listeners) {
				listener.onPositionUpdated(method, pos);
			}
		}

		// These provider callbacks are left empty, so this stub never calls any listener's
		// onPositionFixChanged. The HERE SDK uses that callback to report changes in the position
		// fix.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public PositioningManager(Context context) {
		m_context = context;
	}

	public GeoPosition getPosition() {
		return m_position;
	}

	public LocationMethod getLocationMethod() {
		return m_method;
	}

	public void addPositionListener(PositionListener listener) {
		synchronized (m_listeners) {
			if (!m_listeners.contains(listener)) {
				m_listeners.add(listener);
			}
		}
	}

	public void removePositionListener(PositionListener listener) {
		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Listens to the GPS and/or network provider; false when the platform refuses.
	 */
	public boolean start(LocationMethod method) {
		if (m_started) {
			return true;
		}
		LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (method == LocationMethod.GPS || method == LocationMethod.GPS_NETWORK) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_platformListener, Looper.getMainLooper());
			}
			if (method == LocationMethod.NETWORK || method == LocationMethod.GPS_NETWORK) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_platformListener, Looper.getMainLooper());
			}
		} catch (RuntimeException e) {
			lm.removeUpdates(m_platformListener);
			return false;
		}
		m_started = true;
		return true;
	}

	public void stop() {
		((LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(m_platformListener);
		m_started = false;
	}
}
