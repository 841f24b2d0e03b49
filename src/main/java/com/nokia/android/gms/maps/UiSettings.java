package com.nokia.android.gms.maps;

/** Settings for the user interface of a GoogleMap.
 */
public final class UiSettings 
{
	/** Default state of the my-location button. */
	private static final boolean
		MY_LOCATION_BUTTON_ENABLED_DEFAULT = true;
	
	/** Reference to the MapView instance the settings are applied to. */
	private MapView m_mapView = null;

	/** True if the my-location button is enabled. */
	private boolean m_myLocationButtonEnabled = MY_LOCATION_BUTTON_ENABLED_DEFAULT;
	
	/** 
	 * Whether the my-location button is enabled.
	 * Is enabled by default.
	 */
	public boolean isMyLocationButtonEnabled()
	{
		// Returns the cached value, which starts true and changes only through
		// setMyLocationButtonEnabled.
		return m_myLocationButtonEnabled;
	}
	
	/**
	 * Whether the rotate gesture in the Maps view is enabled.
	 */
	public boolean isRotateGesturesEnabled()
	{
		// Gesture, zoom control and compass states are read from the MapView on each call, not
		// cached here.
		return m_mapView.getRotateGesturesEnabled();
	}
	
	/**
	 * Whether scrollGestures gesture in the Maps view is enabled.
	 */
	public boolean isScrollGesturesEnabled()
	{
		return m_mapView.getScrollGesturesEnabled();
	}

	/**
	 * Whether the tilt gesture in the Maps view is enabled.
	 */
	public boolean isTiltGesturesEnabled()
	{ 
		return m_mapView.getTiltGesturesEnabled();
	}
	
	/** 
	 * Whether the zoom controls should be shown on the screen. 
	 */
	public boolean isZoomControlsEnabled()
	{
		return m_mapView.getZoomControlsEnabled();
	}

	/**
	 * Whether the zoom gesture in the Maps view is enabled.
	 */
	public boolean isZoomGesturesEnabled()
	{
		return m_mapView.getZoomGesturesEnabled();
	}

	/**
	 * Whether the compass is enabled.
	 */
	public boolean isCompassEnabled()
	{
		return m_mapView.getCompassEnabled();
	}

	// --------------------
	// UiSettings Ctor/Dtor
	// --------------------
	UiSettings(MapView mapView)
	{
		// Every method except the my-location getter goes to this view.
		m_mapView = mapView;
	}
	
	/**
	 * Sets the gesture enabled/disabled for Rotation, Scroll, Tilt and Zoom.
	 */
	public void setAllGesturesEnabled(boolean enabled)
	{		
		// Sets all four gestures in turn. The compass, zoom controls and my-location button keep
		// their state.
		m_mapView.rotateGesturesEnabled(enabled);
		m_mapView.scrollGesturesEnabled(enabled);
		m_mapView.tiltGesturesEnabled(enabled);
		m_mapView.zoomGesturesEnabled(enabled);		
	}
	
	/**
	 * Enables/disables the compass.
	 */
	public void setCompassEnabled(boolean enabled)
	{
		m_mapView.compassEnabled(enabled);
	}
	
	/**
	 * Enables/disables the my-location button. The MapView is only updated when the state changes.
	 */
	public void setMyLocationButtonEnabled(boolean enabled)
	{
		// The lock keeps the compare and the update together. The other setters take no lock.
		synchronized(this){
			// The MapView is called only on a change, so passing the current value does nothing.
			if ( enabled != m_myLocationButtonEnabled )
			{
				m_myLocationButtonEnabled = enabled;
				m_mapView.myLocationButtonEnabled(enabled);
			}
		}
	}
	
	/**
	 * Sets the gesture enabled/disabled for Rotation.
	 */
	public void setRotateGesturesEnabled(boolean enabled)
	{
		m_mapView.rotateGesturesEnabled(enabled);
	}
	
	/**
	 * Sets the scroll gesture enabled/disabled.
	 */
	public void setScrollGesturesEnabled(boolean enabled)
	{
		m_mapView.scrollGesturesEnabled(enabled);
	}
	
	/**
	 * Sets the gesture enabled/disabled for Tilt.
	 */
	public void setTiltGesturesEnabled(boolean enabled)
	{
		m_mapView.tiltGesturesEnabled(enabled);
	}

	/**
	 * Sets whether the zoom controls should be shown on the screen.
	 */
	public void setZoomControlsEnabled(boolean enabled)
	{
		m_mapView.zoomControlsEnabled(enabled);
	}
	
	/**
	 * Sets the gesture enabled/disabled for Zoom.
	 */
	public void setZoomGesturesEnabled(boolean enabled)
	{
		m_mapView.zoomGesturesEnabled(enabled);
	}
}
