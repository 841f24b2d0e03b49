/*
 * Mirrors a polygon on a HERE map view, keeping the styling and geometry in a private copy of
 * PolygonOptions. addPolygon must run first: it copies m_options and posts doAdd to the shared
 * MapEventQueue. Until then the getters and setters dereference a null copy. Each setter updates
 * the copy at once, so the getters report the new value. A setter posts a map update only after a
 * map polygon exists. setPoints and setHoles instead rebuild the whole object through doAdd.
 * remove and collectMapObjectsForClear set m_removed, which stops any later build. Equality and
 * getId depend only on the copied options.
 */
package com.nokia.android.gms.maps.model;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPolygon;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapOverlayType;
import com.here.android.mapping.MapPolygon;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * Define an closed geographical region to be linked to the map.
 * HERE SDK implementation.
 */
public class Polygon
{
    /**
     * View whose map receives the polygon; map() casts the result of its getMap().
     */
    protected MapView m_mapView = null;
    /**
     * Options handed in before addPolygon; read once there and copied, so later changes to its
     * scalar fields or point list do not reach this polygon.
     */
    protected PolygonOptions m_options;

    /**
     * Null until doAdd builds it, and again after removal or clear; each setter tests it to decide
     * whether a map update must be posted.
     */
    private MapPolygon m_mapPolygon;
    /**
     * Working copy that getters, equals, hashCode and every queued update read from.
     */
    private PolygonOptions m_polygonOptions;
    /**
     * Set by remove() and clear(), even while the queued add has not run yet; a removed polygon
     * is never built again.
     */
    private boolean m_removed;
    private MapEventQueue m_queue = MapEventQueue.getInstance();

    /**
     * Hands the map object to the caller's list instead of removing it here, and marks the polygon
     * removed so a queued doAdd or rebuild builds nothing; a second call adds nothing.
     */
    protected void collectMapObjectsForClear(List<MapObject> objectList)
    {
        if(m_mapPolygon != null)
        {
            objectList.add(m_mapPolygon);
        }
        m_mapPolygon = null;
        m_removed = true;
    }

    private Map map()
    {
        return (Map)m_mapView.getMap();
    }

    /**
     * Runs on the queue. Builds a new map polygon from the current options. Each setter it calls
     * sees m_mapPolygon set and posts its own event, so styling is applied by events that run
     * after this one. Nothing is built once the polygon was removed.
     */
    private void doAdd()
    {
        if (m_removed) return;
        // A null or empty point list gives a null GeoPolygon, which is passed on to the factory as
        // it is.
        GeoPolygon polygon = createGeoPolygon(m_polygonOptions.getPoints());
        List<GeoPolygon> holes = createGeoPolygonHoles(m_polygonOptions.getHoles());

        try
        {
            // Assigned before the setters run, because each setter posts its map update only when
            // this field is non-null.
            m_mapPolygon = MapFactory.createMapPolygon(polygon, holes);

            m_mapPolygon.setOverlayType(MapOverlayType.ROAD_OVERLAY);

            // The setters also write the same values back into m_polygonOptions, which leaves the
            // copy unchanged.
            this.setFillColor( m_polygonOptions.getFillColor() );
            this.setStrokeColor( m_polygonOptions.getStrokeColor() );
            this.setGeodesic( m_polygonOptions.isGeodesic() );
            this.setStrokeWidth( m_polygonOptions.getStrokeWidth() );
            this.setZIndex( m_polygonOptions.getZIndex() );
            this.setVisible( m_polygonOptions.isVisible() );
            map().addMapObject(m_mapPolygon);
        }
        catch (Exception e)
        {
            // If a map polygon object is held at this point, remove() marks the polygon removed
            // and queues its removal, so later setPoints or setHoles calls build nothing.
            if (m_mapPolygon != null) remove();
        }
    }

    /**
     * Returns null for a null or empty list, and also when any conversion throws, since the
     * exception is swallowed; for example, three LatLng points give one GeoPolygon of three
     * coordinates.
     */
    private GeoPolygon createGeoPolygon(List<LatLng> list)
    {
        GeoPolygon polygon = null;
        if (list != null)
        {
            int sz = list.size();
            try
            {
                if (sz > 0)
                {
                    int numOfPoints = list.size();

                    ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>(numOfPoints);
                    for (int i = 0; i < numOfPoints; ++i)
                    {
                        LatLng geoPoint = list.get(i);
                        points.add(MapFactory.createGeoCoordinate(geoPoint.latitude,
                                geoPoint.longitude));
                    }
                    polygon = MapFactory.createGeoPolygon(points);
                }
            }
            catch (Exception e)
            {
            }
        }

        return polygon;
    }

    /**
     * Always returns a list, possibly empty; null or empty holes are skipped, and unlike
     * createGeoPolygon this method catches no exceptions.
     */
    private List<GeoPolygon> createGeoPolygonHoles(List<List<LatLng>> holesPoly)
    {
        List<GeoPolygon> holes = new ArrayList<GeoPolygon>();

        if (holesPoly != null && !holesPoly.isEmpty())
        {

            for (List<LatLng> hole : holesPoly)
            {
                if (hole != null && !hole.isEmpty())
                {
                    int numOfPoints = hole.size();

                    ArrayList<GeoCoordinate> points = new ArrayList<GeoCoordinate>(numOfPoints);
                    for (int i = 0; i < numOfPoints; ++i)
                    {
                        LatLng geoPoint = hole.get(i);
                        points.add(MapFactory.createGeoCoordinate(geoPoint.latitude,
                                geoPoint.longitude));
                    }

                    GeoPolygon holePolygon = MapFactory.createGeoPolygon(points);
                    holes.add(holePolygon);
                }
            }
        }
        return holes;
    }

    /**
     * m_options and m_mapView must be set before this call; the copy is taken now, on the calling
     * thread, and the build itself is queued.
     */
    protected void addPolygon()
    {
        m_polygonOptions = new PolygonOptions(m_options);
        m_queue.post(new MapEvent(m_mapView) {
            @Override
            public void run(Object client, Map map)
            {
                doAdd();
            }});
    }

    /**
     * Reads the working copy, so it reports a value set moments ago even while the map update is
     * still queued.
     */
    public int getFillColor()
    {
        return m_polygonOptions.getFillColor();
    }

    /**
     * Only the outer list is new; the inner hole lists are the ones held by the options.
     */
    public List<List<LatLng>> getHoles()
    {
        return new ArrayList<List<LatLng>>(m_polygonOptions.getHoles());
    }

    /**
     * Derived from hashCode, which depends only on the options, so the id changes when any setter
     * changes a value, and polygons with identical settings share it.
     */
    public String getId()
    {
        return Integer.toString(hashCode());
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(m_polygonOptions.getPoints());
    }

    public int getStrokeColor()
    {
        return m_polygonOptions.getStrokeColor();
    }

    public float getStrokeWidth()
    {
        return m_polygonOptions.getStrokeWidth();
    }

    public float getZIndex()
    {
        return m_polygonOptions.getZIndex();
    }

    public boolean isGeodesic()
    {
        return m_polygonOptions.isGeodesic();
    }

    public boolean isVisible()
    {
        return m_polygonOptions.isVisible();
    }

    protected void removePolygon()
    {
        // Clears the field even when it is already null, so later setters stop posting updates.
        if (m_mapPolygon != null) map().removeMapObject(m_mapPolygon);
        m_mapPolygon = null;
    }

    /**
     * Only the first call posts a removal; the flag is set at once, so a doAdd still waiting in
     * the queue returns without building.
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
                    removePolygon();
                }});
        }
    }

    /**
     * Before the map polygon exists, the value is only stored, and doAdd applies it when it
     * builds.
     */
    public void setFillColor(final int fillColor)
    {
        m_polygonOptions.fillColor(fillColor);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // Reads the options when the event runs, not the parameter, so the latest
                    // stored value is applied.
                    m_mapPolygon.setFillColor(m_polygonOptions.getFillColor());
                }});
        }
    }

    public void setGeodesic(final boolean geodesic)
    {
        m_polygonOptions.geodesic(geodesic);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    m_mapPolygon.setGeodesicEnabled(m_polygonOptions.isGeodesic());
                }});
        }
    }

    /**
     * A null list clears all holes. Empty holes are dropped by addHole. The polygon is always
     * rebuilt through doAdd, even if it was never added, unless it was removed.
     */
    public void setHoles(final List<? extends List<LatLng>> holes)
    {
        // If holes contains a null hole, addHole throws after the clear, leaving only the holes
        // added before it.
        m_polygonOptions.clearHoles();
        if (holes != null)
        {
            for(List<LatLng> hole : holes)
            {
                m_polygonOptions.addHole(hole);
            }
        }
        m_queue.post(new MapEvent(m_mapView) {
            @Override
            public void run(Object client, Map map)
            {
                // The old object is taken off the map before doAdd builds its replacement from the
                // current options.
                if (m_mapPolygon != null) map().removeMapObject(m_mapPolygon);
                doAdd();
            }});
    }

    /**
     * A null list leaves no points; a null entry makes addAll throw after the clear, keeping only
     * the entries before it. The polygon is rebuilt as in setHoles.
     */
    public void setPoints(final List<LatLng> points)
    {
        m_polygonOptions.clearPoints();
        if (points != null)
        {
            m_polygonOptions.addAll(points);
        }
        m_queue.post(new MapEvent(m_mapView) {
            @Override
            public void run(Object client, Map map)
            {
                if (m_mapPolygon != null) map().removeMapObject(m_mapPolygon);
                doAdd();
            }});
    }

    public void setStrokeColor(final int strokeColor)
    {
        m_polygonOptions.strokeColor(strokeColor);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    m_mapPolygon.setLineColor(m_polygonOptions.getStrokeColor());
                }});
        }
    }

    public void setStrokeWidth(final float strokeWidth)
    {
        m_polygonOptions.strokeWidth(strokeWidth);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // The cast truncates, so a width of 2.7 is drawn as 2.
                    m_mapPolygon.setLineWidth( (int)m_polygonOptions.getStrokeWidth() );
                }});
        }
    }

    public void setVisible(final boolean visible)
    {
        m_polygonOptions.visible(visible);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    m_mapPolygon.setVisible( m_polygonOptions.isVisible() );
                }});
        }
    }

    /**
     * With the scaling below, 2.5 becomes 2500 and 0.0004 becomes 0, so z-indexes less than 0.001
     * apart can collapse to the same value.
     */
    public void setZIndex(final float zIndex)
    {
        m_polygonOptions.zIndex(zIndex);
        if (m_mapPolygon != null)
        {
            m_queue.post(new MapEvent(m_mapView) {
                @Override
                public void run(Object client, Map map)
                {
                    // The map object takes an integer z-index, so the float is scaled by 1000
                    m_mapPolygon.setZIndex((int)(m_polygonOptions.getZIndex() * 1000.0F));
                }});
        }
    }

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes the options only, so the value changes whenever a setter changes them.
		result = prime * result + ((m_polygonOptions == null) ? 0 : m_polygonOptions.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( !(obj instanceof Polygon) )
			return false;
		Polygon other = (Polygon)obj;
		if ( m_polygonOptions == null )
		{
			if ( other.m_polygonOptions != null )
				return false;
		}
        else if ( !m_polygonOptions.equals(other.m_polygonOptions) )
			return false;
		return true;
	}
    
}
