// Stand-in for Google Play Services' StreetViewPanoramaLocation (not served on Maven Central): a panorama and its links.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

	public final StreetViewPanoramaLink[] links;

	public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links) {
		this.links = links;
	}
}
