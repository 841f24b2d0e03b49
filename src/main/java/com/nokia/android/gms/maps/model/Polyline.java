/*
 * Mirrors an open polyline on a HERE map view, keeping its style and points in a private copy of
 * PolylineOptions. addPolyline must run first: it copies m_options and posts doAdd to the shared
 * MapEventQueue, which builds the map object. Each setter stores the value in the copy at once
 * and, only after the map object exists, posts an event that pushes it to the map. setPoints
 * rebuilds the object instead. remove and collectMapObjectsForClear set m_removed so nothing is
 * built afterwards. Equality and getId come from the options copy alone.
 */
package com.nokia.android.gms.maps.model;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPolyline;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapOverlayType;
import com.here.android.mapping.MapPolyline;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * Define an open geographical region to be linked to the map.
 * HERE SDK implementation.
 */
public class Polyline
{
    protected MapView m_mapView = null;
    /**
     * Read once by addPolyline and copied; later changes to it do not reach this polyline.
     */
    protected PolylineOptions m_options;

    /**
     * Null until doAdd builds it and after removal or clear; the setters post map updates only
     * when it is set.
     */
    private MapPolyline m_mapPolyline;
    /**
     * Working copy behind every getter, queued update, equals and hashCode; null before
     * addPolyline, so the getters and setters fail until then.
     */
    private PolylineOptions m_polylineOptions;
    /**
     * Set by remove() and clear(), even while the queued add has not run yet; a removed polyline
     * is never built again.
     */
    private boolean m_removed;
    private MapEventQueue m_queue = MapEventQueue.getInstance();

    /**
     * Passes the map object to the caller's list rather than removing it, and marks the polyline
     * removed so a pending doAdd or setPoints rebuild builds nothing.
     */
    protected void collectMapObjectsForClear(List<MapObject> objectList)
    {
        if(m_mapPolyline != null)
        {
            objectList.add(m_mapPolyline);
        }
        m_mapPolyline = null;
        m_removed = true;
    }

    /**
     * m_options and m_mapView must be set first; the copy is taken now, and the build is queued.
     */
    protected void addPolyline()
    {
        m_polylineOptions = new PolylineOptions(m_options);
        m_queue.post(new MapEvent(m_mapView) {
            @Override
            public void run(Object client, Map map)
            {
                doAdd();
            }});
    }

    private Map map()
    {
        return (Map)m_mapView.getMap();
    }

    /**
     * Runs on the queue. The setters called inside post their own events, which style the new
     * object after this event finishes. Nothing is built once the polyline was removed.
     */
    private void doAdd()
    {
        if (m_removed) return;
        // A null or empty point list yields a null GeoPolyline, passed as it is to the factory
        // inside the try.
        GeoPolyline geoPolyline = createGeoPolyline(m_polylineOptions.getPoints());

        try
        {
            // Set before the setters run, because each one posts its map update only when this
            // field is non-null.
            m_mapPolyline = MapFactory.createMapPolyline(geoPolyline);

            m_mapPolyline.setOverlayType(MapOverlayType.ROAD_OVERLAY);

            this.setColor( m_polylineOptions.getColor() );
            this.setGeodesic( m_polylineOptions.isGeodesic() );
            this.setWidth( m_polylineOptions.getWidth() );
            this.setZIndex( m_polylineOptions.getZIndex() );
            this.setVisible( m_polylineOptions.isVisible() );
            map().addMapObject(m_mapPolyline);
        }
        catch(Exception e)
        {
            // If a map polyline object is held here, remove() marks the polyline removed and
            // queues its removal, so later setPoints calls build nothing.
            if (m_mapPolyline != null) remove();
        }
    }

    /**
     * Returns null for a null or empty list and otherwise converts every point in order; unlike
     * the polygon version, exceptions are not caught here.
     */
    private GeoPolyline createGeoPolyline(List<LatLng> list)
    {
        GeoPolyline polyline = null;
        if (list != null && !list.isEmpty())
        {
            int numOfPoints = list.size();

            ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>(numOfPoints);
            for (int i = 0; i < numOfPoints; ++i)
            {
                LatLng geoPoint = list.get(i);
                points.add(MapFactory.createGeoCoordinate(geoPoint.latitude, geoPoint.longitude));
            }

            polyline = MapFactory.createGeoPolyline(points);
        }

        return polyline;
    }

    public int getColor()
    {
        return m_polylineOptions.getColor();
    }

    /**
     * Follows hashCode, so it changes whenever the options change and repeats for polylines with
     * equal settings.
     */
    public String getId()
    {
        return Integer.toString(hashCode());
    }

    /**
     * Returns a new list, so changes to it do not affect the stored points.
     */
    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(m_polylineOptions.getPoints());
    }

    public float getWidth()
    {
        return m_polylineOptions.getWidth();
    }

    public float getZIndex()
    {
        return m_polylineOptions.getZIndex();
    }

    public boolean isGeodesic()
    {
        return m_polylineOptions.isGeodesic();
    }

    public boolean isVisible()
    {
        return m_polylineOptions.isVisible();
    }

    protected void removePolyline()
    {
        if (m_mapPolyline != null) map().removeMapObject(m_mapPolyline);
        m_mapPolyline = null;
    }

    /**
     * Posts the removal only once; the flag is set immediately, so a doAdd still in the queue
     * returns early.
     */
    public void remove()
    {
        if (!m_removed)
        {
            m_removed = true;
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    removePolyline();
                }});
        }
    }

    /**
     * Before the map object exists, only the stored value changes; doAdd applies it at build time.
     */
    public void setColor(final int color)
    {
        m_polylineOptions.color(color);
        if (m_mapPolyline != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // Reads the stored color when the event runs, so it applies the latest value
                    // rather than the argument.
                    m_mapPolyline.setLineColor(m_polylineOptions.getColor());
                }});
        }
    }

    public void setGeodesic(final boolean geodesic)
    {
        m_polylineOptions.geodesic(geodesic);
        if (m_mapPolyline != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    m_mapPolyline.setGeodesicEnabled(m_polylineOptions.isGeodesic());
                }});
        }
    }

    /**
     * A null list leaves no points. The line is rebuilt through doAdd even if it was never added,
     * unless it was removed.
     */
    public void setPoints(final List<LatLng> points)
    {
        m_polylineOptions.clearPoints();
        if (points != null)
        {
            m_polylineOptions.addAll(points);
        }
        m_queue.post(new MapEvent(m_mapView) {
            @Override
            public void run(Object client, Map map)
            {
                // The old object leaves the map before doAdd builds a new one from the current
                // points.
                if (m_mapPolyline != null) map().removeMapObject(m_mapPolyline);
                doAdd();
            }});
    }

    public void setVisible(final boolean visible)
    {
        m_polylineOptions.visible(visible);
        if (m_mapPolyline != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    m_mapPolyline.setVisible(m_polylineOptions.isVisible());
                }});
        }
    }

    public void setWidth(final float width)
    {
        m_polylineOptions.width(width);

        if (m_mapPolyline != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // The cast truncates, so a width of 2.7 is drawn as 2.
                    m_mapPolyline.setLineWidth( (int)m_polylineOptions.getWidth() );
                }});
        }
    }

    public void setZIndex(final float zIndex)
    {
        m_polylineOptions.zIndex(zIndex);
        if (m_mapPolyline != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // The map object takes an integer z-index, so the value is scaled: 1.5 becomes
                    // 1500, and 0.0004 becomes 0.
                    m_mapPolyline.setZIndex( (int)(m_polylineOptions.getZIndex() * 1000.0F) );
                }});
        }
    }

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only the options are hashed, so the result changes with every setter call.
		result = prime * result + ((m_polylineOptions == null) ? 0 : m_polylineOptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( !(obj instanceof Polyline) )
			return false;
		Polyline other = (Polyline)obj;
		if ( m_polylineOptions == null )
		{
			if ( other.m_polylineOptions != null )
				return false;
		}
        else if ( !m_polylineOptions.equals(other.m_polylineOptions) )
			return false;
		return true;
	}
}
