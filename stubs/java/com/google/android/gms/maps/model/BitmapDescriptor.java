// Stand-in for Google Play Services' BitmapDescriptor (not served on Maven Central): names the image of a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
