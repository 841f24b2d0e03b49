// Stand-in for Google Play Services' StreetViewPanorama (a renderer, not rebuilt): keeps what is set on it; it has no imagery, so no location is ever found.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

	private boolean zoomGesturesEnabled = true;
	private boolean streetNamesEnabled = true;
	private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
	private LatLng position;
	private int radius;
	private String panoId;

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setStreetNamesEnabled(boolean enabled) {
		streetNamesEnabled = enabled;
	}

	public StreetViewPanoramaCamera getPanoramaCamera() {
		return camera;
	}

	public void setPosition(LatLng position, int radius) {
		this.position = position;
		this.radius = radius;
	}

	public void setPosition(String panoId) {
		this.panoId = panoId;
	}

	public void animateTo(StreetViewPanoramaCamera camera, long duration) {
		this.camera = camera;
	}

	public StreetViewPanoramaLocation getLocation() {
		return null;
	}
}
