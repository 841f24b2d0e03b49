// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

/**
 * Which gestures the map view answers; the stand-in takes taps only, these flags are kept.
 */
public class MapGesture {
	private boolean m_all = true;
	private boolean m_twoFingerTap = true;
	private boolean m_rotate = true;
	private boolean m_panning = true;
	private boolean m_kineticFlick = true;
	private boolean m_tilt = true;
	private boolean m_pinch = true;
	private boolean m_doubleTap = true;

	public void setAllGesturesEnabled(boolean enabled) {
		m_all = enabled;
	}

	public void setTwoFingerTapEnabled(boolean enabled) {
		m_twoFingerTap = enabled;
	}

	public void setRotateEnabled(boolean enabled) {
		m_rotate = enabled;
	}

	public void setPanningEnabled(boolean enabled) {
		m_panning = enabled;
	}

	public void setKineticFlickEnabled(boolean enabled) {
		m_kineticFlick = enabled;
	}

	public void setTiltEnabled(boolean enabled) {
		m_tilt = enabled;
	}

	public void setPinchEnabled(boolean enabled) {
		m_pinch = enabled;
	}

	public void setDoubleTapEnabled(boolean enabled) {
		m_doubleTap = enabled;
	}
}
