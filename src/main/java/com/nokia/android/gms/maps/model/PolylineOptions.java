/*
 * Holds the settings for drawing a polyline: colour, geodesic flag, visibility, point list, stroke
 * width and z-index. Each setter returns the same instance so calls can be chained. Points live in
 * a CopyOnWriteArrayList, and getPoints hands out that live list rather than a copy. Parcelling
 * writes and reads the fields in one fixed order, with a point count before the typed list so the
 * reader can tell whether a list follows. equals and hashCode cover every field and compare width
 * and z-index by float bit pattern.
 */
package com.nokia.android.gms.maps.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PolylineOptions implements Parcelable {

	private int m_color;
	private boolean m_isGeodesic;
	private boolean m_isVisible;

	private List<LatLng> m_points;
	private float m_width;
	private float m_zIndex;

	/**
	 * Defaults are black, not geodesic, visible, no points, width 10 and z-index 0.
	 */
	public PolylineOptions() {
		m_color = Color.BLACK;
		m_isGeodesic = false;
		m_isVisible = true;

		m_points = new CopyOnWriteArrayList<LatLng>();
		m_width = 10;
		m_zIndex = 0;
	}

	/**
	 * Leaves m_points null until readFromParcel sees that and creates the list.
	 */
	public PolylineOptions(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * The copy gets its own point list, so adding to or clearing one list does not change the
	 * other, while the LatLng objects themselves are shared.
	 */
	PolylineOptions(PolylineOptions other) {
		m_color = other.m_color;
		m_isGeodesic = other.m_isGeodesic;
		m_isVisible = other.m_isVisible;
		m_points = new CopyOnWriteArrayList<LatLng>(other.m_points);
		m_width = other.m_width;
		m_zIndex = other.m_zIndex;
	}

	/**
	 * Rejecting null keeps every element of the list non-null.
	 */
	public PolylineOptions add(LatLng point) {
		if (point == null) {
			throw new IllegalArgumentException("Point is null");
		} else {
			m_points.add(point);
		}
		return this;
	}

	/**
	 * Each element goes through add(LatLng), so a null element throws after the earlier ones were
	 * kept: add(a, null, b) leaves a in the list and never reaches b.
	 */
	public PolylineOptions add(LatLng... points) {
		if (points == null) {
			throw new IllegalArgumentException("Points list is null");
		}

		for (LatLng point : points) {
			add(point);
		}

		return this;
	}

	/**
	 * Same per-element rule as the varargs form; elements before a null one stay in the list.
	 */
	public PolylineOptions addAll(Iterable<LatLng> points) {
		if (points == null) {
			throw new IllegalArgumentException("Points list is null");
		}

		for (LatLng point : points) {
			add(point);
		}

		return this;
	}

	public PolylineOptions color(int color) {
		m_color = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		m_isGeodesic = geodesic;
		return this;
	}

	public int getColor() {
		return m_color;
	}

	/**
	 * Callers get the live list, so later add and clearPoints calls show through it.
	 */
	public List<LatLng> getPoints() {
		return m_points;
	}

	public float getWidth() {
		return m_width;
	}

	public float getZIndex() {
		return m_zIndex;
	}

	public boolean isGeodesic() {
		return m_isGeodesic;
	}

	public boolean isVisible() {
		return m_isVisible;
	}

	public PolylineOptions visible(boolean visible) {
		m_isVisible = visible;
		return this;
	}

	/**
	 * Only negative widths throw; zero is accepted.
	 */
	public PolylineOptions width(float width) {
		if (width < 0) {
			throw new IllegalArgumentException("Width must be non-negative");
		} else {
			m_width = width;
		}
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		m_zIndex = zIndex;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Also empties any list a caller already obtained from getPoints, since it is the same object.
	 */
	void clearPoints() {
		m_points.clear();
	}

	public static final Creator<PolylineOptions> CREATOR = new Creator<PolylineOptions>() {
		public PolylineOptions createFromParcel(Parcel in) {
			return new PolylineOptions(in);
		}

		public PolylineOptions[] newArray(int size) {
			return new PolylineOptions[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(m_color);
		out.writeInt(m_isGeodesic ? 1 : 0);
		out.writeInt(m_isVisible ? 1 : 0);

		// Point count precedes the list so the reader knows whether it holds points
		out.writeInt(m_points.size());
		out.writeTypedList(m_points);

		out.writeFloat(m_width);
		out.writeFloat(m_zIndex);
	}

	/**
	 * Must read in exactly the order writeToParcel writes: colour, geodesic, visible, count, list,
	 * width, z-index.
	 */
	private void readFromParcel(Parcel in) {
		m_color = in.readInt();
		m_isGeodesic = in.readInt() == 1;
		m_isVisible = in.readInt() == 1;

		if (m_points == null) {
			m_points = new CopyOnWriteArrayList<LatLng>();
		}
		int size = in.readInt();
		// When the count is positive, readTypedList consumes the list, whose own leading length is
		// part of it.
		if (size > 0) {
			in.readTypedList(m_points, LatLng.CREATOR);
		} else {
			// an empty typed list still carries its own length marker
			in.readInt();
		}

		m_width = in.readFloat();
		m_zIndex = in.readFloat();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + m_color;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (m_isGeodesic ? 1231 : 1237);
		result = prime * result + (m_isVisible ? 1231 : 1237);
		result = prime * result + ((m_points == null) ? 0 : m_points.hashCode());
		// Bit patterns keep hashCode consistent with equals, which compares the same way.
		result = prime * result + Float.floatToIntBits(m_width);
		result = prime * result + Float.floatToIntBits(m_zIndex);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (!(obj instanceof PolylineOptions)) {
			result = false;
		} else {
			PolylineOptions other = (PolylineOptions) obj;
			if (m_color != other.m_color) {
				result = false;
			} else if (m_isGeodesic != other.m_isGeodesic) {
				result = false;
			} else if (m_isVisible != other.m_isVisible) {
				result = false;
			} else {
				if (m_points == null) {
					if (other.m_points != null) {
						return false;
					}
				} else if (!m_points.equals(other.m_points)) {
					return false;
				}
				// Bit comparison makes NaN equal to NaN and 0.0f differ from -0.0f.
				if (Float.floatToIntBits(m_width) != Float.floatToIntBits(other.m_width)) {
					result = false;
				} else {
					if (Float.floatToIntBits(m_zIndex) != Float.floatToIntBits(other.m_zIndex)) {
						result = false;
					}
				}
			}
		}
		return result;
	}
}
