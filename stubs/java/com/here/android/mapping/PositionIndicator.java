// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import com.here.android.common.GeoPosition;
import com.here.android.common.LocationMethod;
import com.here.android.common.LocationStatus;
import com.here.android.common.PositionListener;

/**
 * The my-location marker of a map; it follows the positions handed to it.
 */
public class PositionIndicator implements PositionListener {
	private boolean m_visible;
	private boolean m_accuracyVisible;
	private GeoPosition m_position;

	public void setVisible(boolean visible) {
		m_visible = visible;
	}

	public void setAccuracyIndicatorVisible(boolean visible) {
		m_accuracyVisible = visible;
	}

	public GeoPosition getPosition() {
		return m_position;
	}

	@Override
	public void onPositionUpdated(LocationMethod method, GeoPosition position) {
		m_position = position;
	}

	@Override
	public void onPositionFixChanged(LocationMethod method, LocationStatus status) {
	}
}
