/*
 * Mutable, chainable description of a polygon's geometry and style. It starts with a transparent
 * fill, a black stroke, a width of 10, visible, not geodesic, and a z-index of 0. Points and holes
 * are kept in copy-on-write lists. Polygon uses the package-private copy constructor and clear
 * methods to keep a working copy. The object travels through an Android Parcel: writeToParcel and
 * readFromParcel must handle the fields in the same order. Equality and hashing compare every
 * field by value.
 */
package com.nokia.android.gms.maps.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Defines the style to be applied to a polygon. */
public final class PolygonOptions implements Parcelable
{
    /**
     * Parcel entry point; rebuilds an instance through the private constructor, which reads the
     * fields in write order.
     */
    public static final Parcelable.Creator<PolygonOptions> CREATOR = new Parcelable.Creator<PolygonOptions>()
    {
        public PolygonOptions createFromParcel(Parcel in)
        {
            return new PolygonOptions(in);
        }
        
        public PolygonOptions[] newArray(int size)
        {
            return new PolygonOptions[size];
        }
    };
    
    private int m_colorFill;
    private int m_colorStroke;
    /**
     * Each hole is its own list of points; addHole never stores an empty one.
     */
    private List<List<LatLng>> m_holes;
    private boolean m_isGeodesic;
    private boolean m_isVisible;
    private List<LatLng> m_points;
    /**
     * Kept non-negative by strokeWidth; zero is allowed.
     */
    private float m_width;
    private float m_zIndex;
    
    /** Create Options and set values to their defaults.  */
    public PolygonOptions()
    {
        m_colorFill = Color.TRANSPARENT;
        m_colorStroke = Color.BLACK;
        m_holes = new CopyOnWriteArrayList<List<LatLng>>();
        m_isGeodesic = false;
        m_isVisible = true;
        m_points = new CopyOnWriteArrayList<LatLng>();
        m_width = 10;
        m_zIndex = 0;
    }
    
    /**
     * Fields start at null and zero here, so readFromParcel creates both lists before filling
     * them.
     */
    private PolygonOptions(Parcel in)
    {
        readFromParcel(in);
    }
    
    /**
     * The outer lists are new, but the LatLng points and the inner hole lists are shared with the
     * source.
     */
    PolygonOptions(PolygonOptions options)
    {
        m_colorFill = options.m_colorFill;
        m_colorStroke = options.m_colorStroke;
        m_holes = new CopyOnWriteArrayList<List<LatLng>>(options.m_holes);
        m_isGeodesic = options.m_isGeodesic;
        m_isVisible = options.m_isVisible;
        m_points = new CopyOnWriteArrayList<LatLng>(options.m_points);
        m_width = options.m_width;
        m_zIndex = options.m_zIndex;
    }
    
    /** Add a point */
    public PolygonOptions add(LatLng point)
    {
        // Null points are rejected here, so the point list never holds null through this path.
        if (point == null)
        {
            throw new IllegalArgumentException("Point is null");
        }
        m_points.add(point);
        return this;
    }
    
    /** Add some points */
    public PolygonOptions add(LatLng... points)
    {
        if (points == null)
        {
            throw new IllegalArgumentException("Points list is null");
        }
        for (LatLng latLng : points)
        {
            add(latLng);
        }
        return this;
    }
    
    /** Add some points */
    public PolygonOptions addAll(Iterable<LatLng> points)
    {
        if (points == null)
        {
            throw new IllegalArgumentException("Points list is null");
        }
        for (LatLng point : points)
        {
            add(point);
        }
        return this;
    }
    
    /** Add a hole; empty holes are ignored */
    public PolygonOptions addHole(Iterable<LatLng> hole)
    {
        if (hole == null)
        {
            throw new IllegalArgumentException("Hole points list is null");
        }
        // Emptiness is tested with the iterator, which works for any Iterable; an empty hole
        // returns without any change.
        if (hole.iterator().hasNext())
        {
            List<LatLng> holePoints = new CopyOnWriteArrayList<LatLng>();
            for (LatLng point : hole)
            {
                holePoints.add(point);
            }
            m_holes.add(holePoints);
        }
        
        return this;
    }
    
    /** Set the fill color */
    public PolygonOptions fillColor(int color)
    {
        m_colorFill = color;
        return this;
    }
    
    /** Set the geodesic */
    public PolygonOptions geodesic(boolean geod)
    {
        m_isGeodesic = geod;
        return this;
    }
    
    public int getFillColor()
    {
        return m_colorFill;
    }
    
    public List<List<LatLng>> getHoles()
    {
        return m_holes;
    }
    
    public List<LatLng> getPoints()
    {
        return m_points;
    }
    
    public int getStrokeColor()
    {
        return m_colorStroke;
    }
    
    public float getStrokeWidth()
    {
        return m_width;
    }
    
    public float getZIndex()
    {
        return m_zIndex;
    }
    
    public boolean isGeodesic()
    {
        return m_isGeodesic;
    }
    
    public boolean isVisible()
    {
        return m_isVisible;
    }
    
    /** Specifies the stroke color of the polygon outline */
    public PolygonOptions strokeColor(int color)
    {
        m_colorStroke = color;
        return this;
    }
    
    /** Specifies the stroke width of the polygon outline */
    public PolygonOptions strokeWidth(float width)
    {
        // Negative widths throw; zero is accepted.
        if (width < 0)
        {
            throw new IllegalArgumentException("Width must be non-negative");
        }
        m_width = width;
        return this;
    }
    
    /** Specifies whether or not the polygon is visible  */
    public PolygonOptions visible(boolean visible)
    {
        m_isVisible = visible;
        return this;
    }
    
    /** Specifies the z-index of the polygon */
    public PolygonOptions zIndex(float zIndex)
    {
        m_zIndex = zIndex;
        return this;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Package-private, so only same-package code such as Polygon.setPoints can empty the list in
     * place.
     */
    void clearPoints()
    {
        m_points.clear();
    }
    
    void clearHoles()
    {
        m_holes.clear();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order: fill, stroke, hole count, each hole, geodesic, visible, point count,
        // points, width, z-index; readFromParcel must follow it exactly.
        dest.writeInt(this.m_colorFill);
        dest.writeInt(this.m_colorStroke);
        
        dest.writeInt(m_holes.size());
        for (List<LatLng> hole : m_holes)
        {
            // Each hole is written as a typed list carrying its own length, so holes of different
            // sizes read back correctly.
            dest.writeTypedList(hole);
        }
        
        // Booleans are written as 1 or 0; on reading, any value other than 1 becomes false.
        dest.writeInt(this.m_isGeodesic ? 1 : 0);
        dest.writeInt(this.m_isVisible ? 1 : 0);
        
        // This count repeats the length that writeTypedList writes itself, which is why the reader
        // discards it.
        dest.writeInt(this.m_points.size());
        dest.writeTypedList(m_points);
        
        dest.writeFloat(this.m_width);
        dest.writeFloat(this.m_zIndex);
    }
    
    private void readFromParcel(Parcel in)
    {
        this.m_colorFill = in.readInt();
        this.m_colorStroke = in.readInt();
        
        // Always null when reached from the parcel constructor, so the list is created before the
        // holes are appended.
        if ((m_holes == null))
        {
            m_holes = new CopyOnWriteArrayList<List<LatLng>>();
        }
        int holesCount = in.readInt();
        for (int i = 0; i < holesCount; i++)
        {
            List<LatLng> hole = new CopyOnWriteArrayList<LatLng>();
            in.readTypedList(hole, LatLng.CREATOR);
            m_holes.add(hole);
        }
        this.m_isGeodesic = in.readInt() == 1;
        this.m_isVisible = in.readInt() == 1;
        
        if ((m_points == null))
        {
            m_points = new CopyOnWriteArrayList<LatLng>();
        }
        
        // The size is written ahead of the typed list, which is always present
        in.readInt();
        in.readTypedList(m_points, LatLng.CREATOR);
        
        this.m_width = in.readFloat();
        this.m_zIndex = in.readFloat();
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.m_colorFill;
        result = prime * result + this.m_colorStroke;
        result = prime * result + ((m_holes == null) ? 0 : m_holes.hashCode());
        // 1231 and 1237 are the same values Boolean.hashCode uses.
        result = prime * result + (m_isGeodesic ? 1231 : 1237);
        result = prime * result + (m_isVisible ? 1231 : 1237);
        result = prime * result + ((m_points == null) ? 0 : m_points.hashCode());
        // floatToIntBits makes the hash agree with equals, which treats NaN as equal to NaN and
        // 0.0 as different from -0.0.
        result = prime * result + Float.floatToIntBits(this.m_width);
        result = prime * result + Float.floatToIntBits(this.m_zIndex);
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if ( !(obj instanceof PolygonOptions) )
            return false;
        PolygonOptions other = (PolygonOptions)obj;
        if ((this.m_colorFill != other.m_colorFill))
            return false;
        if ((this.m_colorStroke != other.m_colorStroke))
            return false;
        if (m_holes == null)
        {
            if (other.m_holes != null)
                return false;
        }
        else if (!m_holes.equals(other.m_holes))
            return false;
        if ((this.m_isGeodesic != other.m_isGeodesic))
            return false;
        if ((this.m_isVisible != other.m_isVisible))
            return false;
        if (m_points == null)
        {
            if (other.m_points != null)
                return false;
        }
        else if (!m_points.equals(other.m_points))
            return false;
        // Bit comparison rather than ==, so two NaN widths count as equal and 0.0 differs from
        // -0.0.
        if (Float.floatToIntBits(this.m_width) != Float.floatToIntBits(other.m_width))
            return false;
        if (Float.floatToIntBits(this.m_zIndex) != Float.floatToIntBits(other.m_zIndex))
            return false;
        return true;
    }
}
