// Stand-in for Google Play Services' Marker (a map renderer, not rebuilt): a marker the map keeps, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {

	private final BitmapDescriptor icon;
	private final String title;
	private final String snippet;
	private final LatLng position;

	public Marker(MarkerOptions options) {
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
		position = options.position;
	}
}
