package com.nokia.android.gms.maps.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class defining a circle on the earth with first order geospatial
 * attributes: center, radius, stroke color and width and fill color.
 * 
 */
public class CircleOptions implements Parcelable {

	private LatLng m_center;
	private double m_radius;
	private int m_fillColor;
	private int m_strokeColor;
	private float m_strokeWidth;
	private boolean m_visible;
	private float m_zIndex;

	/**
	 * Constructor defining default geospatial attributes of a circle: center,
	 * radius, stroke color and width and fill color. The object is always
	 * visible, with 10 pixels stroke width and black stroke color and full
	 * transparent fill color. The z-index is positive 0.
	 */
	public CircleOptions() {
		// The center starts null and must be set before the circle is added.
		m_center = null;
		m_radius = 0;
		// Color ints are ARGB, so 0 means fully transparent.
		m_fillColor = Color.TRANSPARENT;
		m_strokeColor = Color.BLACK;
		m_strokeWidth = 10;
		m_visible = true;
		m_zIndex = 0;
	}

	/**
	 * Creating CircleOptions by reading from parcel
	 * 
	 * @param stream
	 */
	public CircleOptions(Parcel stream) {
		// Reads fields in the order writeToParcel wrote them.
		readFromParcel(stream);
	}

	/**
	 * Sets center of the circle
	 * 
	 * @param center
	 * @return the same Circleoptions.
	 */
	public CircleOptions center(LatLng center) {
		m_center = center;
		return this;
	}

	/**
	 * Sets fill color of the circle
	 * 
	 * @param color
	 * @return the same Circleoptions.
	 */
	public CircleOptions fillColor(int color) {
		m_fillColor = color;
		return this;
	}

	/**
	 * Returns the center value.
	 */
	public LatLng getCenter() {
		return m_center;
	}

	/**
	 * Returns the fillColor value.
	 * 
	 */
	public int getFillColor() {
		return m_fillColor;
	}

	/**
	 * Returns the radius value.
	 * 
	 */
	public double getRadius() {
		return m_radius;
	}

	/**
	 * Returns the strokeColor value.
	 * 
	 */
	public int getStrokeColor() {
		return m_strokeColor;
	}

	/**
	 * Returns the strokeWidth value.
	 * 
	 */
	public float getStrokeWidth() {
		return m_strokeWidth;
	}

	/**
	 * Returns the zIndex of the option.
	 * 
	 */
	public float getZIndex() {
		return m_zIndex;
	}

	/**
	 * Returns whether the circle is visible
	 * 
	 */
	public boolean isVisible() {
		return m_visible;
	}

	/**
	 * Sets radius of the circle
	 * 
	 * @param radius
	 * @return the same Circleoptions.
	 */
	public CircleOptions radius(double radius) {
		// Not checked here; negative radii are rejected only by Circle.setRadius.
		m_radius = radius;
		return this;
	}

	/**
	 * Sets the stroke color of the circle.
	 * 
	 * @param color
	 * @return the same Circleoptions.
	 */
	public CircleOptions strokeColor(int color) {
		m_strokeColor = color;
		return this;
	}

	/**
	 * Sets the stroke width of the circle
	 * 
	 * @param width
	 * @return the same Circleoptions.
	 */
	public CircleOptions strokeWidth(float width) {
		m_strokeWidth = width;
		return this;
	}

	/**
	 * Sets the visibility of the circle
	 * 
	 * @param visible
	 * @return the same Circleoptions.
	 */
	public CircleOptions visible(boolean visible) {
		m_visible = visible;
		return this;
	}

	/**
	 * Sets the zIndex of the circle.
	 * 
	 * @param zIndex
	 * @return the same Circleoptions.
	 */
	public CircleOptions zIndex(float zIndex) {
		m_zIndex = zIndex;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match readFromParcel; changing one requires changing the other.
		dest.writeParcelable(m_center, flags);
		dest.writeDouble(m_radius);
		dest.writeInt(m_fillColor);
		dest.writeInt(m_strokeColor);
		dest.writeFloat(m_strokeWidth);
		// Written as int 1 or 0; reading treats only 1 as true.
		dest.writeInt(m_visible ? 1 : 0);
		dest.writeFloat(m_zIndex);
	}

	private void readFromParcel(Parcel source) {
		// A null center written by writeParcelable reads back as null.
		m_center = source.readParcelable(LatLng.class.getClassLoader());
		m_radius = source.readDouble();
		m_fillColor = source.readInt();
		m_strokeColor = source.readInt();
		m_strokeWidth = source.readFloat();
		m_visible = source.readInt() == 1;
		m_zIndex = source.readFloat();
	}

	public static final Creator<CircleOptions> CREATOR = new Creator<CircleOptions>() {

		@Override
		public CircleOptions createFromParcel(Parcel source) {
			return new CircleOptions(source);
		}

		@Override
		public CircleOptions[] newArray(int size) {
			return new CircleOptions[size];
		}
	};
}
