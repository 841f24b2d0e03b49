// Stand-in for Google Play Services' StreetViewPanoramaCamera (not served on Maven Central): zoom, tilt and bearing of a panorama view.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {

	public final float zoom;
	public final float tilt;
	public final float bearing;

	public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {

		private final float zoom;
		private final float tilt;
		private final float bearing;

		public Builder(StreetViewPanoramaCamera previous) {
			zoom = previous.zoom;
			tilt = previous.tilt;
			bearing = previous.bearing;
		}

		public StreetViewPanoramaCamera build() {
			return new StreetViewPanoramaCamera(zoom, tilt, bearing);
		}
	}
}
