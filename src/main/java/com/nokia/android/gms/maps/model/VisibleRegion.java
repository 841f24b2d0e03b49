/*
 * Immutable value holding the four corner points of a visible map area and a LatLngBounds around
 * them. Parcelling writes farLeft, farRight, bounds, nearLeft and nearRight in that order, and the
 * private constructor reads them back in the same order. equals compares all five fields; equals,
 * hashCode and toString dereference the fields with no null checks.
 */
package com.nokia.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisibleRegion implements Parcelable {

	public static final Creator<VisibleRegion> CREATOR = new Creator<VisibleRegion>() {

		@Override
		public VisibleRegion createFromParcel(Parcel source) {
			return new VisibleRegion(source);
		}

		@Override
		public VisibleRegion[] newArray(int size) {
			return new VisibleRegion[size];
		}
	};

	public final LatLng nearLeft;
	public final LatLng farLeft;

	public final LatLng nearRight;
	public final LatLng farRight;

	public final LatLngBounds latLngBounds;

	/**
	 * Parameters run nearLeft, nearRight, farLeft, farRight, which is not the field declaration
	 * order, so callers must follow the parameters.
	 */
	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft,
			LatLng farRight, LatLngBounds latLngBounds) {
		super();
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
		this.latLngBounds = latLngBounds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof is false for null, so a null argument returns false here.
		if (!(o instanceof VisibleRegion))
			return false;
		VisibleRegion c = (VisibleRegion) o;
		// A null field on this instance throws NullPointerException, since each is dereferenced.
		return nearLeft.equals(c.nearLeft) && nearRight.equals(c.nearRight)
				&& farLeft.equals(c.farLeft) && farRight.equals(c.farRight)
				&& latLngBounds.equals(c.latLngBounds);
	}

	@Override
	public int hashCode() {
		int ret = 1;
		ret = ret * 31 + farLeft.hashCode();
		ret = ret * 31 + farRight.hashCode();
		ret = ret * 31 + latLngBounds.hashCode();
		ret = ret * 31 + nearLeft.hashCode();
		ret = ret * 31 + nearLeft.hashCode();

		return ret;
	}

	@Override
	public String toString() {
		// Prints each corner as "(latitude,longitude)" and the bounds by their southwest and
		// northeast corners.
		return "VisibleRegion{" + "nearLeft=lat/lng: (" + nearLeft.latitude + ","
				+ nearLeft.longitude + ")" + ", nearRight=lat/lng: ("
				+ nearRight.latitude + "," + nearRight.longitude + ")"
				+ ", farLeft=lat/lng: (" + farLeft.latitude
				+ "," + farLeft.longitude + ")"
				+ ", farRight=lat/lng: (" + farRight.latitude
				+ "," + farRight.longitude + ")"
				+ ", latLngBounds=LatLngBounds{southwest=lat/lng: ("
				+ latLngBounds.southwest.latitude + "," + latLngBounds.southwest.longitude + ")"
				+ ", northeast=lat/lng: ("
				+ latLngBounds.northeast.latitude + "," + latLngBounds.northeast.longitude + ")}"
				+ "}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the private constructor's reads field for field.
		dest.writeParcelable(farLeft, flags);
		dest.writeParcelable(farRight, flags);
		dest.writeParcelable(latLngBounds, flags);
		dest.writeParcelable(nearLeft, flags);
		dest.writeParcelable(nearRight, flags);
	}

	private VisibleRegion(Parcel in) {
		// Each read uses LatLng's class loader, the bounds read included.
		farLeft = in.readParcelable(LatLng.class.getClassLoader());
		farRight = in.readParcelable(LatLng.class.getClassLoader());
		latLngBounds = in.readParcelable(LatLng.class
				.getClassLoader());
		nearLeft = in.readParcelable(LatLng.class.getClassLoader());
		nearRight = in.readParcelable(LatLng.class.getClassLoader());
	}
}
