package com.nokia.android.gms.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapFactory;

/**
 * Defines options for a GroundOverlay object.
 * 
 */
public class GroundOverlayOptions implements Parcelable {
    /**
     * Only one of m_bounds and m_location is meant to be set. Each positioning method throws if
     * the other was used, and the parcel stores just one.
     */
    private LatLngBounds m_bounds;
    private LatLng m_location;
    private float m_width;
    private float m_height;
    private float m_bearing;
    private BitmapDescriptor m_image;
    /**
     * The default anchor is the image centre.
     */
    private float m_anchorU = 0.5f;
    private float m_anchorV = 0.5f;
    private float m_transparency;
    private float m_zindex;
    private boolean m_visibility = true;

    /**
     * Height marker meaning the height follows the image's aspect ratio; see getHeight.
     */
    public static final float NO_DIMENSION = -1;

    public GroundOverlayOptions() {
    }

    public static final Parcelable.Creator<GroundOverlayOptions> CREATOR = new Parcelable.Creator<GroundOverlayOptions>() {
        @Override
        public GroundOverlayOptions createFromParcel(Parcel in) {
            return new GroundOverlayOptions(in);
        }

        @Override
        public GroundOverlayOptions[] newArray(int size) {
            return new GroundOverlayOptions[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The flag byte decides
     * whether bounds or location follows.
     */
    private GroundOverlayOptions(Parcel in) {
        m_anchorU = in.readFloat();
        m_anchorV = in.readFloat();
        m_bearing = in.readFloat();
        m_width = in.readFloat();
        m_height = in.readFloat();
        Bitmap bm = in.readParcelable(BitmapDescriptor.class.getClassLoader());
        m_image = new BitmapDescriptor(bm);
        m_transparency = in.readFloat();
        m_zindex = in.readFloat();
        m_visibility = in.readByte() == 1;
        boolean hasBounds = in.readByte() == 1;
        if (hasBounds) {
            m_bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        }
        else {
            m_location = in.readParcelable(LatLng.class.getClassLoader());
        }
    }

    /**
     * Only for overlays placed from bounds. Interpolates the anchor fractions across the bounds:
     * southwest (10, 20), northeast (12, 24) and u=v=0.5 give (11, 22).
     */
    LatLng getAnchor() {
        if (m_location != null) {
            throw new IllegalStateException("Position has already been set using position: "
                    + m_location);
        }
        LatLng ne = m_bounds.northeast;
        LatLng sw = m_bounds.southwest;
        double latitude = ne.latitude - (ne.latitude - sw.latitude) * m_anchorV;
        double longitude = sw.longitude + (ne.longitude - sw.longitude) * m_anchorU;
        return new LatLng(latitude, longitude);
    }

    /**
     * Specifies the anchor to be at a particular point in the image. The anchor specifies the
     * point in the image that is anchored to the specified position. The anchor point is specified
     * in the continuous space [0.0, 1.0] x [0.0, 1.0], where (0, 0) is the top-left corner of the
     * image, and (1, 1) is the bottom-right corner.
     */
    public GroundOverlayOptions anchor(float u, float v) {
        m_anchorU = u;
        m_anchorV = v;
        return this;
    }

    /**
     * Specifies the bearing of the ground overlay in degrees clockwise from north. The ground
     * overlay rotates about its anchor.
     */
    public GroundOverlayOptions bearing(float bearing) {
        // Java % keeps the sign of the dividend, so adding 360 and taking % again maps any value
        // into [0, 360): -90 gives 270, and 450 gives 90.
        m_bearing = ((bearing % 360) + 360) % 360;
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public float getAnchorU() {
        return m_anchorU;
    }

    public float getAnchorV() {
        return m_anchorV;
    }

    public float getBearing() {
        return m_bearing;
    }

    public LatLngBounds getBounds() {
        return m_bounds;
    }

    public float getHeight() {
        // A derived height keeps the bitmap's aspect ratio: a 200x100 bitmap at width 50 gives 25.
        // With no image, NO_DIMENSION itself is returned.
        if ((m_height == NO_DIMENSION) && (m_image != null) && (m_image.m_bitmap != null)) {
            return m_image.m_bitmap.getHeight() * m_width / m_image.m_bitmap.getWidth();
        }
        return m_height;
    }

    public BitmapDescriptor getImage() {
        return m_image;
    }

    public LatLng getLocation() {
        return this.m_location;
    }

    public float getTransparency() {
        return m_transparency;
    }

    public float getWidth() {
        return m_width;
    }

    public float getZIndex() {
        return m_zindex;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        m_image = image;
        return this;
    }

    public boolean isVisible() {
        return m_visibility;
    }

    /**
     * Specifies the location of the anchor on the map and the width and height in meters of the
     * ground overlay.
     */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        // Location and bounds are exclusive, so this throws after positionFromBounds. Zero sizes
        // are accepted; negative ones throw.
        if (m_bounds != null) {
            throw new IllegalStateException(
                    "Position has already been specified using positionFromBounds");
        }
        if (location == null) {
            throw new IllegalArgumentException("Location must be specified");
        }
        if (width < 0) {
            throw new IllegalArgumentException("Width must be non-negative");
        }
        if (height < 0) {
            throw new IllegalArgumentException("Height must be non-negative");
        }
        m_location = location;
        m_width = width;
        m_height = height;
        return this;
    }

    /**
     * Specifies the location of the anchor on the map and the width in meters (as measured along
     * the equator) of the ground overlay. The height of the GroundOverlay will be scaled
     * automatically, preserving the aspect ratio of the original image.
     */
    public GroundOverlayOptions position(LatLng location, float width) {
        if (m_bounds != null) {
            throw new IllegalStateException(
                    "Position has already been specified using positionFromBounds");
        }
        if (location == null) {
            throw new IllegalArgumentException("Location must be specified");
        }
        if (width < 0) {
            throw new IllegalArgumentException("Width must be non-negative");
        }
        m_location = location;
        m_width = width;
        // Marks height as derived, so getHeight computes it from the current image.
        m_height = NO_DIMENSION;
        return this;
    }

    /**
     * Specifies the image bounds to use in place of position, width and height. Call this instead
     * of setting the position, dimensions and anchor separately if you are not rotating the ground
     * overlay.
     */
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        if (m_location != null) {
            throw new IllegalStateException("Position has already been set using position: "
                    + m_location);
        }
        // Width is measured along the north edge, from the northeast to the northwest corner.
        // Height is measured along the west edge, from the southwest to the northwest corner.
        m_bounds = bounds;
        LatLng ne = bounds.northeast;
        LatLng sw = bounds.southwest;
        GeoCoordinate gne = MapFactory.createGeoCoordinate(ne.latitude, ne.longitude);
        GeoCoordinate gnw = MapFactory.createGeoCoordinate(ne.latitude, sw.longitude);
        m_width = (float) gne.distanceTo(gnw);
        GeoCoordinate gsw = MapFactory.createGeoCoordinate(sw.latitude, sw.longitude);
        m_height = (float) gsw.distanceTo(gnw);
        return this;
    }

    /**
     * Specifies the transparency of the ground overlay. This is a value from 0 to 1, with 0
     * meaning that the ground overlay is completely opaque and 1 meaning that the ground
     * overlay is completely transparent.
     */
    public GroundOverlayOptions transparency(float transparency) {
        // Both ends are inclusive, so 0 and 1 are accepted.
        if ((transparency < 0) || (transparency > 1)) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        m_transparency = transparency;
        return this;
    }

    public GroundOverlayOptions visible(boolean visibility) {
        m_visibility = visibility;
        return this;
    }

    /**
     * The write order must match the Parcel constructor. The image is written as its bitmap, and
     * the constructor wraps it in a new BitmapDescriptor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(m_anchorU);
        out.writeFloat(m_anchorV);
        out.writeFloat(m_bearing);
        out.writeFloat(m_width);
        out.writeFloat(m_height);
        out.writeParcelable(m_image.m_bitmap, flags);
        out.writeFloat(m_transparency);
        out.writeFloat(m_zindex);
        out.writeByte((byte) (m_visibility ? 1 : 0));
        boolean hasBounds = m_bounds != null;
        // Only one of bounds or location is written, and this byte tells the reader which.
        out.writeByte((byte) (hasBounds ? 1 : 0));
        if (hasBounds) {
            out.writeParcelable(m_bounds, flags);
        }
        else {
            out.writeParcelable(m_location, flags);
        }
    }

    public GroundOverlayOptions zIndex(float zindex) {
        m_zindex = zindex;
        return this;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof GroundOverlayOptions) {
            GroundOverlayOptions opts = (GroundOverlayOptions) other;
            // Floats are compared with an absolute tolerance of 0.000001. Bounds, location and
            // image count as equal when both are null.
            return almostEqual(opts.m_anchorU, m_anchorU) && almostEqual(opts.m_anchorV, m_anchorV)
                    && almostEqual(opts.m_bearing, m_bearing)
                    && (opts.m_bounds == null ? m_bounds == null : opts.m_bounds.equals(m_bounds))
                    && almostEqual(opts.m_height, m_height)
                    && almostEqual(opts.m_width, m_width)
                    && (opts.m_location == null ? m_location == null : opts.m_location
                            .equals(m_location))
                    && (opts.m_image == null ? m_image == null : opts.m_image.equals(m_image))
                    && opts.m_visibility == m_visibility
                    && almostEqual(opts.m_transparency, m_transparency)
                    && almostEqual(opts.m_zindex, m_zindex);
        }
        else {
            return false;
        }
    }

    private boolean almostEqual(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.000001;
    }

    @Override
    public int hashCode() {
        int result = 13;
        result = 31 * result + Float.floatToIntBits(m_anchorU);
        result = 31 * result + Float.floatToIntBits(m_anchorV);
        result = 31 * result + Float.floatToIntBits(m_bearing);
        result = 31 * result + Float.floatToIntBits(m_height);
        result = 31 * result + Float.floatToIntBits(m_width);
        result = 31 * result + Float.floatToIntBits(m_transparency);
        result = 31 * result + Float.floatToIntBits(m_zindex);
        result = 31 * result + (m_visibility ? 1 : 0);
        result = 31 * result + (m_bounds == null ? 0 : m_bounds.hashCode());
        result = 31 * result + (m_location != null ? m_location.hashCode() : 0);
        result = 31 * result + (m_image == null ? 0 : m_image.hashCode());
        return result;
    }
}
