// Stand-in for Google Play Services' MarkerOptions (not served on Maven Central): what a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	BitmapDescriptor icon;
	String title;
	String snippet;
	LatLng position;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
