// Stand-in for Google Play Services' StreetViewPanoramaLink (not served on Maven Central): a neighbouring panorama.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLink {

	public final String panoId;

	public StreetViewPanoramaLink(String panoId) {
		this.panoId = panoId;
	}
}
