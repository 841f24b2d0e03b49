package com.nokia.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapFactory;
import com.here.android.restricted.mapping.Map;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.LatLngBounds;
import com.nokia.android.gms.maps.model.VisibleRegion;

/**
 * A projection for converting between a coordinate on the map and a point on a device's display.
 */
public final class Projection 
{
	/** Reference to HERE MapView instance. */
	private com.here.android.mapping.MapView m_mapView;
	
	// ---------------------
	// Retrieve Map instance
	// ---------------------
	private Map map ()
	{
		// Cast to the restricted Map type, which provides the pixel and geo conversions used
		// below.
		return (Map)m_mapView.getMap ();
	}
	
	// -----------------------
	// Projection Public Methods
	// -----------------------
	/** Converts a point on the device's display to a coordinate. */
	public LatLng fromScreenLocation(Point point)
	{
		LatLng latLng = null;
		GeoCoordinate coord = null;
        if ( map () != null )
        {
        	coord = map().pixelToGeo (new PointF(point.x, point.y));
        	if ( coord == null )
        	{
        		// A null conversion on a present map yields latitude 90, longitude 0. Only a
        		// missing map yields null.
        		return new LatLng ( 90, 0 );
        	}
        }
        
        if ( coord != null )
        {
			latLng = new LatLng(coord.getLatitude(), coord.getLongitude());
        }
        return latLng;
	}

	/** Returns the region of the map that is currently visible. */
	public VisibleRegion getVisibleRegion()
	{
		if ( map () == null )
		{
			return null;
		}
		
		GeoBoundingBox bnd = map().getBoundingBox ();
		GeoCoordinate northwest = bnd.getTopLeft ();
		GeoCoordinate southeast = bnd.getBottomRight ();
		LatLng nearLeft = null, nearRight = null, farLeft = null, farRight = null;
		LatLngBounds latLngBnd = null;
		
		// Top-left is far-left and bottom-right is near-right. The other two corners mix their
		// latitudes and longitudes.
		farLeft = new LatLng ( northwest.getLatitude (), northwest.getLongitude () );
		farRight = new LatLng ( northwest.getLatitude (), southeast.getLongitude () );
		nearRight = new LatLng ( southeast.getLatitude (), southeast.getLongitude () );
		nearLeft = new LatLng ( southeast.getLatitude (), northwest.getLongitude () );
		
		// The northeast and southwest corners are enough to span the whole box.
		latLngBnd = LatLngBounds.builder().include (farRight).include (nearLeft).build ();
		return new VisibleRegion ( nearLeft, nearRight, farLeft, farRight, latLngBnd );
	}
	
    /** Converts a coordinate to a point on the device's display. */
	public Point toScreenLocation(LatLng location)
	{
		PointF ret = null;
		if ( map() != null )
		{
			ret = map().geoToPixel (MapFactory.createGeoCoordinate(location.latitude, location.longitude));
		}
		// Without a map or a result, the point is (Integer.MAX_VALUE, Integer.MAX_VALUE).
		// Fractions are truncated toward zero, e.g. 10.7 becomes 10.
		return ret != null ? new Point((int)ret.x, (int)ret.y) : new Point( Integer.MAX_VALUE, Integer.MAX_VALUE );
	}
	
	// -------------------
	// Projection Ctor/Dtor
	// -------------------
	Projection(com.here.android.mapping.MapView mapView)
	{
		m_mapView = mapView;
	}
}
