package com.nokia.android.gms.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MarkerOptions is used to easily construct a Marker object
 * with various pre-set fields. There are no required fields.
 */
public class MarkerOptions implements Parcelable {
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order and encoding must match MarkerOptions(Parcel) exactly. Booleans are written
		// as a single byte, 1 or 0.
		dest.writeByte((byte)(this.m_visible?1:0));
		dest.writeByte((byte)(this.m_draggable?1:0));
		dest.writeByte((byte)(this.m_flat?1:0));
		dest.writeFloat(this.m_anchorU);
		dest.writeFloat(this.m_anchorV);
		dest.writeFloat(this.m_alpha);
		dest.writeFloat(this.m_rotation);
		dest.writeFloat(this.m_infoAnchorU);
		dest.writeFloat(this.m_infoAnchorV);
		
		// Every nullable field is preceded by a presence byte, so the reader knows whether a value
		// follows.
		dest.writeByte((byte)((m_bitmapDescriptor!=null)? 1:0));
		if(m_bitmapDescriptor!=null)
		{
			// A descriptor may exist without a bitmap, so the bitmap carries its own presence
			// byte.
			dest.writeByte((byte)((m_bitmapDescriptor.m_bitmap!=null)?1:0));
			if(m_bitmapDescriptor.m_bitmap!=null)
				dest.writeParcelable(this.m_bitmapDescriptor.m_bitmap, flags);
			dest.writeByte((byte)(this.m_bitmapDescriptor.m_isDefault?1:0));
			dest.writeByte((byte)(this.m_bitmapDescriptor.m_isHueEnabled?1:0));
			dest.writeFloat(this.m_bitmapDescriptor.m_hue);
		}
		
		dest.writeByte((byte)((m_latLng!=null)? 1:0));
		if(m_latLng!=null)
			dest.writeParcelable(this.m_latLng, flags);
		dest.writeByte((byte)((m_snippet!=null)? 1:0));
		if(m_snippet!=null)
			dest.writeString(this.m_snippet);
		dest.writeByte((byte)((m_title!=null)? 1:0));
		if(m_title!=null)
			dest.writeString(this.m_title);
	}
	

    /**
	 * Default anchor position (0.5,1.0).
	 */
	private float m_anchorU = 0.5f;
	private float m_anchorV = 1.0f;
	private float m_alpha;
	private boolean m_flat;
	private float m_rotation;
	private float m_infoAnchorU;
	private float m_infoAnchorV;
	private boolean m_draggable;
	private BitmapDescriptor m_bitmapDescriptor;
	private LatLng m_latLng;
	private String m_snippet;
	private String m_title;
	/**
	 * Markers are visible unless visible(false) is called.
	 */
	private boolean m_visible = true;
	/**
	 * Empty constructor for MarkerOptions.
	 */
	public MarkerOptions() {
		// Alpha 1 is opaque. The info-window anchor defaults to top-center (0.5, 0.0), while the
		// marker anchor defaults to bottom-center (0.5, 1.0) in the field initializers above.
		m_alpha = 1;
		m_infoAnchorU = 0.5f;
        m_infoAnchorV = 0.0f;
	}

	/**
	 * Set the opacity of the marker in a range from 0-1. 1 is opaque, 0 is
	 * transparent.
	 *
	 * @param alpha
	 *            Opacity in a range from 0-1. Default is 1.
	 *
	 * @return instance of this MarkerOptions.
	 */
	public MarkerOptions alpha(float alpha) {
        // Out-of-range values, NaN included, are ignored without error and the previous alpha is
        // kept.
        if (alpha >= 0 && alpha <= 1)
            m_alpha = alpha;
        return this;
	}

	/**
	 * Returns the opacity of the marker where 1 is opaque, and 0 is
	 * transparent.
	 *
	 * @return Opacity of the marker in a range from 0-1.
	 */
	public float getAlpha() {
		return this.m_alpha;
	}

	/**
	 * Whether the marker is flat against the earth or facing the camera.
	 *
	 * @return True if the marker is flat against the earth.
	 *
	 */
	public boolean isFlat() {
		return m_flat;
	}

	/**
	 * Whether the marker is flat against the earth or facing the camera.
	 *
	 * @param flat True if the marker is flat against the earth. Default is false
	 *       (facing camera).
	 * @return Instance of this MarkerOptions.
	 *
	 */

	public MarkerOptions flat(boolean flat) {
		this.m_flat = flat;
		return this;
	}

	/**
	 * Set the anchor (u,v) of the info window relative to the marker image. The
	 * anchor position is specified as a fraction of the icon size. Default
	 * info-window anchor is centered horizontally (u=0.5) and aligned at the
	 * top of the icon (v=0.0).
	 *
	 * @param u
	 *            The U-coordinate of the anchor, as a ratio of the width of the
	 *            image (from left to right).
	 * @param v
	 *            The V-coordinate of the anchor, as a ratio of the height of
	 *            the image (from top to bottom).
	 * @see Marker#setInfoWindowAnchor(float, float)
	 *
	 * @return Instance of this MarkerOptions.
	 */
	public MarkerOptions infoWindowAnchor(float u, float v) {
        // Both coordinates must lie in [0,1]. If either does not, neither one changes.
        if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
            m_infoAnchorU = u;
            m_infoAnchorV = v;
        }
        return this;
	}

	/**
	 * Sets the rotation of the anchor of the marker in degrees clockwise about
	 * the marker's anchor point. The axis of rotation is perpendicular to the
	 * marker.
	 *
	 * @param rotation
	 *            The angle to rotate the marker in degrees, clockwise from
	 *            vertical.
	 *
	 * @return Instance of this MarkerOptions.
	 */
	public MarkerOptions rotation(float rotation) {
		// Not range-checked or reduced modulo 360.
		this.m_rotation = rotation;
		return this;
	}

	/**
	 * Returns the rotation of the marker in degrees clockwise about the
	 * marker's anchor point. The axis of rotation is perpendicular to the
	 * marker.
	 *
	 * @return Angle to rotate the marker in degrees, clockwise from vertical.
	 */
	public float getRotation() {
		return m_rotation;
	}

	/**
	 * Return u-coord of the info window anchor point, normalized to [0,1].
	 *
	 * @see #infoWindowAnchor(float,float)
	 */
	public float getInfoWindowAnchorU() {
		return m_infoAnchorU;
	}

	/**
	 * Return v-coord of the info window anchor point, normalized to [0,1].
	 *
	 * @see #infoWindowAnchor(float,float)
	 */
	public float getInfoWindowAnchorV() {
		return m_infoAnchorV;
	}

	/**
	 * Sets the anchor (u, v) of the marker. The anchor position is specified as
	 * a fraction of the icon size. The (u,v) coordinates are (0.0, 0.0) for the
	 * top-left corner of the image, and (1.0, 1.0) for the bottom-right corner
	 * of the image. The anchor point is the geographic location of the marker.
	 * The bottom-middle point (i.e. (0.5, 1.0) as (u, v)) of the icon is the
	 * default anchor point.
	 *
	 * @param u
	 *            The U-coordinate of the anchor, as a ratio of the width of the
	 *            image (from left to right).
	 * @param v
	 *            The V-coordinate of the anchor, as a ratio of the height of
	 *            the image (from top to bottom).
	 */
	public MarkerOptions anchor(float u, float v) {
        // Both coordinates must lie in [0,1]. If either does not, the anchor stays as it was.
        if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
            m_anchorU = u;
            m_anchorV = v;
        }
        return this;
	}

	/**
	 * Specifies whether the marker is draggable or not.
	 *
	 * @param draggable
	 *            true if the marker is draggable; false if not draggable.
	 *            Default is false.
	 */
	public MarkerOptions draggable(boolean draggable) {
		m_draggable = draggable;
		return this;
	}

	/**
	 * Return the value of U-coordinate in anchor point.
	 *
	 * @see #anchor(float,float)
	 */
	public float getAnchorU() {
		return m_anchorU;
	}

	/**
	 * Return the value of V-coordinate in anchor point.
	 *
	 * @see #anchor(float,float)
	 */
	public float getAnchorV() {
		return m_anchorV;
	}

	/**
	 * Returns the icon image.
	 *
	 * @return image
	 */
	public BitmapDescriptor getIcon() {
		return m_bitmapDescriptor;
	}

	/**
	 * Gets the position from the markeroptions.
	 *
	 * @return position.
	 */

	public LatLng getPosition() {
		return m_latLng;
	}

	/**
	 * Returns the marker infoWindow snippet.
	 *
	 * @return snippet string.
	 */
	public String getSnippet() {
		return m_snippet;
	}

	/**
	 * Returns the marker infoWindow title.
	 *
	 * @return title string.
	 */
	public String getTitle() {
		return m_title;
	}

	/**
	 * Sets the icon image.
	 *
	 * @param icon
	 *            .
	 */
	public MarkerOptions icon(BitmapDescriptor icon) {
		// Stored by reference. Null clears the icon and is written to the parcel as absent.
		m_bitmapDescriptor = icon;
		return this;
	}

	/**
	 * Returns whether the marker is draggable.
	 *
	 * @return true if the marker is draggable. else false.
	 */
	public boolean isDraggable() {
		return m_draggable;
	}

	/**
	 * Returns the visibility of the marker.
	 *
	 * @return true if the marker is Visible else false
	 */
	public boolean isVisible() {
		return m_visible;
	}

	/**
	 * Sets the position of the marker.
	 *
	 * @param position
	 *            .
	 * @return instance of MarkerOptions.
	 */
	public MarkerOptions position(LatLng position) {
		// Null is allowed and is written to the parcel as absent.
		m_latLng = position;
		return this;
	}

	/**
	 * Sets the snippet string. Displayed below the title, or below the
	 * position, if there is no title.
	 *
	 * @param snippet
	 *            - Snippet string.
	 * @return instance of MarkerOptions.
	 */

	public MarkerOptions snippet(String snippet) {
		this.m_snippet = snippet;
		return this;
	}

	/**
	 * Sets the title string to display in an InfoWindow for the marker.
	 *
	 * @param title
	 *            - Title string.
	 * @return instance of MarkerOptions.
	 */
	public MarkerOptions title(String title) {
		this.m_title = title;
		return this;
	}

	/**
	 * Sets the visibility of the marker.
	 *
	 * @param visible
	 *            True to make the marker visible, false to make the marker
	 *            invisible. Default is true.
	 * @return instance of MarkerOptions.
	 */
	public MarkerOptions visible(boolean visible) {
		this.m_visible = visible;
		return this;
	}
	public static final Parcelable.Creator<MarkerOptions> CREATOR = new Parcelable.Creator<MarkerOptions>() {

		@Override
		public MarkerOptions createFromParcel(Parcel in) {
			return new MarkerOptions(in);
		}

		@Override
		public MarkerOptions[] newArray(int size) {
			return new MarkerOptions[size];
		}
	};
	/**
	 * Reads fields in the order writeToParcel wrote them; a change on one side needs the same
	 * change on the other.
	 */
	private MarkerOptions(Parcel in) {
		// Any byte other than 1 reads as false.
		this.m_visible=in.readByte() == 1;
		this.m_draggable=in.readByte() == 1;
		this.m_flat=in.readByte() == 1;
		this.m_anchorU=in.readFloat();
		this.m_anchorV=in.readFloat();
		this.m_alpha=in.readFloat();
		this.m_rotation=in.readFloat();
		this.m_infoAnchorU=in.readFloat();
		this.m_infoAnchorV=in.readFloat();
		// The descriptor's presence byte comes right after the seven floats.
		boolean isbitmapDescriptor = in.readByte() == 1;
		if(isbitmapDescriptor)
		{
			this.m_bitmapDescriptor = new BitmapDescriptor(null);
			boolean isbitmap = in.readByte()==1;
			if(isbitmap)
				this.m_bitmapDescriptor.m_bitmap=in.readParcelable(Bitmap.class.getClassLoader());
			else
				this.m_bitmapDescriptor.m_bitmap=null;
			this.m_bitmapDescriptor.m_isDefault=in.readByte() == 1;
			this.m_bitmapDescriptor.m_isHueEnabled=in.readByte() == 1;
			this.m_bitmapDescriptor.m_hue=in.readFloat();
		}
		else
			this.m_bitmapDescriptor=null;
		// Fields whose presence byte is not 1 come back as null.
		boolean isLatLng = in.readByte() == 1;
		this.m_latLng = isLatLng ? in.readParcelable(LatLng.class.getClassLoader()) : null;
		boolean isSnippet = in.readByte() == 1;								
		this.m_snippet = isSnippet ? in.readString() : null;
		boolean isTitle = in.readByte() == 1;								
		this.m_title = isTitle ? in.readString() : null;
	}

}
