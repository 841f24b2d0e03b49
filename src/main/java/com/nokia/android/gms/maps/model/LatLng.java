/*
 * Immutable latitude/longitude pair in degrees that can travel in a Parcel. Its equals and
 * hashCode are built from the exact bit values of the two doubles, and writeToParcel and CREATOR
 * must keep the same field order.
 */
package com.nokia.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the earth in degrees. Values are kept as given (a longitude of 180 stays 180).
 */
public final class LatLng implements Parcelable {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		// Double.compare makes NaN equal to NaN but 0.0 unequal to -0.0, which agrees with
		// hashCode's use of the raw bits.
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		// Example: (0.0, 0.0) gives bits 0 and a hash of 0, while (-0.0, 0.0) has a sign bit set
		// and hashes differently.
		long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Latitude must be written first, because createFromParcel reads the two doubles back in
		// this order.
		out.writeDouble(latitude);
		out.writeDouble(longitude);
	}

	public static final Parcelable.Creator<LatLng> CREATOR = new Parcelable.Creator<LatLng>() {
		@Override
		public LatLng createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readDouble fills latitude and
			// the second fills longitude.
			return new LatLng(in.readDouble(), in.readDouble());
		}

		@Override
		public LatLng[] newArray(int size) {
			return new LatLng[size];
		}
	};
}
