package com.nokia.android.gms.maps.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.nokia.android.gms.maps.CameraUpdate;
import com.nokia.android.gms.maps.GoogleMapOptions;

/**
 * An immutable class that aggregates all camera position parameters. Builder
 * pattern should be used in this class. Modifying the camera position is done
 * by sending corresponding modification requests to CameraUpdateFactory such as
 * zoomIn() and passing the modification request to animateCamera or moveCamera.
 */
public final class CameraPosition implements Parcelable {

	/**
	 * Builds a CameraPosition with specified properties. See {@link #bearing},
	 * {@link #target}, {@link #tilt} and {@link #zoom} for default values.
	 * 
	 */
	public static class Builder {
		/**
		 * Unset fields keep Java defaults: zero bearing, tilt and zoom and a null target; build()
		 * does not check the target.
		 */
		private float bearing;
		private LatLng target;
		private float tilt;
		private float zoom;

		/**
		 * Default constructor.
		 */
		public Builder() {
			// nothing
		}

		/**
		 * Creates a new Builder by copying the configuration of an existing
		 * CameraPosition.
		 */
		public Builder(CameraPosition previous) {
			this.bearing = previous.bearing;
			// The target reference is shared with the previous position.
			this.target = previous.target;
			this.tilt = previous.tilt;
			this.zoom = previous.zoom;
		}

		/**
		 * Sets the angle, in degrees, of the camera's orientation measured in
		 * degrees clockwise from north (bearing). Zero bearing corresponds to
		 * north.
		 */
		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		/**
		 * Factory method, producing a CameraPosition from specified
		 * configuration.
		 * 
		 * @return a CameraPosition specified by this Builder.
		 */
		public CameraPosition build() {
			return new CameraPosition(this);
		}

		/**
		 * Sets the location of the camera focus point.
		 */
		public Builder target(LatLng location) {
			this.target = location;
			return this;
		}

		/**
		 * Sets the angle, in degrees, from the viewpoint of the camera between
		 * the line perpendicular to the ground and the line toward the camera's
		 * position.
		 */
		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		/**
		 * Sets the zoom level. Values outside the range are clamped to be
		 * within the range.
		 */
		public Builder zoom(float zoom) {
			// Stored raw; the value is clamped only when build() creates the position.
			this.zoom = zoom;
			return this;
		}
	}

	/**
	 * Builds a new Builder for a CameraPosition. See the documentation for the
	 * Builder class for the default values.
	 * 
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builds a new Builder for a CameraPosition based upon an existing
	 * CameraPosition.
	 */
	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	/**
	 * Creates a CameraPosition with the given target and zoom, zero tilt and
	 * zero bearing.
	 * 
	 */
	public static final CameraPosition fromLatLngZoom(LatLng target, float zoom) {
		return new CameraPosition(target, zoom, 0, 0);
	}

	/**
	 * Creates a CameraPosition given an AttributeSet, typically obtained from a
	 * layout file. This method should be used when using a MapFragment or
	 * MapView obtained via inflating a layout file.
	 * 
	 */
	public static CameraPosition createFromAttributes(Context context,
			AttributeSet attrs) {
		return GoogleMapOptions.createFromAttributes(context, attrs)
				.getCamera();
	}

	/**
	 * The angle, in degrees, of the camera's orientation measured in degrees
	 * clockwise from north (bearing). Zero bearing corresponds to north.
	 */
	public final float bearing;

	/**
	 * The camera focus point.
	 */
	public final LatLng target;
	/**
	 * The angle, in degrees, from the viewpoint of the camera between the line
	 * perpendicular to the ground and the line toward the camera's position.
	 */
	public final float tilt;

	/**
	 * The zoom level. Values are clamped to be within the supported range.
	 * 
	 */
	public final float zoom;

	@Override
	public boolean equals(Object o) {
		if (o instanceof CameraPosition) {
			CameraPosition cp = (CameraPosition) o;
			// Both targets must be non-null; a null target throws NullPointerException instead of
			// returning false.
			checkCameraTarget(target);
			checkCameraTarget(cp.target);
			// Float fields are compared with ==, so a NaN field never compares equal and 0.0
			// equals -0.0.
			return cp.target.equals(target) && cp.bearing == bearing
					&& cp.tilt == tilt && cp.zoom == zoom;
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Creates a camera position from the values of the given builder; the zoom
	 * is clamped.
	 */
	private CameraPosition(Builder builder) {
		this.bearing = builder.bearing;
		this.target = builder.target;
		this.tilt = builder.tilt;
		// Clamping here keeps zoom in the supported range whatever the builder held.
		this.zoom = (float) CameraUpdate.clampZoom(builder.zoom);
	}

	/**
	 * Creates a camera position with the given target, zoom, tilt and bearing;
	 * the zoom is clamped.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = (float) CameraUpdate.clampZoom(zoom);
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public int hashCode() {
		checkCameraTarget(target);
		// Seed 177 and multiplier 31 combine the fields in a fixed order; a null target throws
		// before hashing.
		int hashcode = 177;

		hashcode = hashcode * 31 + Float.floatToIntBits(bearing);
		hashcode = hashcode * 31 + target.hashCode();
		hashcode = hashcode * 31 + Float.floatToIntBits(tilt);
		hashcode = hashcode * 31 + Float.floatToIntBits(zoom);

		return hashcode;
	}

	@Override
	public String toString() {
		checkCameraTarget(target);
		StringBuilder res = new StringBuilder().append(getClass().getName())
				.append("[").append("bearing=").append(bearing).append(", ")
				.append("tilt=").append(tilt).append(", ").append("zoom=")
				.append(zoom).append(", ").append("target=")
				.append(target.toString()).append("]");

		return res.toString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// A null target is rejected before anything is written, so no partial position reaches the
		// parcel.
		checkCameraTarget(target);

		// field order must match CameraPosition(Parcel)
		out.writeFloat(bearing);
		// writeParcelable records the class, so the reader must supply LatLng's class loader.
		out.writeParcelable(target, flags);
		out.writeFloat(tilt);
		out.writeFloat(zoom);
	}

	private CameraPosition(Parcel in) {
		// field order must match writeToParcel
		bearing = in.readFloat();
		target = in.readParcelable(LatLng.class.getClassLoader());
		tilt = in.readFloat();
		// Zoom is clamped again on read, so a parcel from any source yields an in-range value.
		zoom = (float) CameraUpdate.clampZoom(in.readFloat());
	}

	/**
	 * Gives equals, hashCode, toString and writeToParcel one clear failure on a missing target.
	 */
	private void checkCameraTarget(LatLng target) {
		if (target == null) {
			throw new NullPointerException("null camera target");
		}
	}

	/** creator for the camera position */
	public static final Creator<CameraPosition> CREATOR = new Creator<CameraPosition>() {

		public CameraPosition createFromParcel(Parcel in) {
			return new CameraPosition(in);
		}

		public CameraPosition[] newArray(int size) {
			return new CameraPosition[size];
		}
	};

}
