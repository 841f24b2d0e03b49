package com.nokia.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A class describing the icon used for markers on the map.
 * 
 * @see Marker
 */
public class BitmapDescriptor {

	/**
	 * Null for the default marker; the hue fields then select its tint.
	 */
	Bitmap m_bitmap;
	
	// following are used only for default marker.
	boolean m_isHueEnabled;
	float m_hue;
	boolean m_isDefault; // default marker or not?
	
	BitmapDescriptor(Bitmap bitmap) {
		m_bitmap = bitmap;
	}
}
