package com.nokia.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapFactory;
import com.here.android.restricted.mapping.Map;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Latitude/longitude rectangle that may cross the antimeridian. Once the posted map event has run,
 * it is backed by a GeoBoundingBox (m_bbox). Until then, corners and containment are worked out
 * here from longitudes shifted to [0,360].
 */
public final class LatLngBounds implements Parcelable {
    
    /**
     * Builds a LatLngBounds according the points included.
     * The bounds are chosen to be as small as necessary to include all the specified points.
     */
    public static class Builder {
        /**
         * Points are kept in include order, duplicates and all. build() passes this same list to
         * the bounds rather than a copy.
         */
        private ArrayList<LatLng> m_points = new ArrayList<LatLng>();

        /**
         * Creates a builder of LatLngBounds.
         */
        public Builder() {}
        
        /**
         * Creates a LatLngBounds from the points included.
         * The bounds are chosen to be as small as necessary to include all the points.
         * @return A LatLngBounds from the points included.
         */
        public LatLngBounds build() {
            // The corners are seeded from the first point, so an empty builder cannot produce
            // bounds.
            if (m_points.isEmpty()) {
                throw new IllegalStateException("no points have been included");
            }
            return new LatLngBounds(this);
        }

        /**
         * Includes a point in this LatLngBounds.
         * @param point The point being included.
         * @return This builder.
         */
        public Builder include(LatLng point) {
            // A null point is stored as is. build() then throws a NullPointerException when it
            // reads its latitude.
            m_points.add(point);
            return this;
        }
    }
    
    /**
     * Returns a builder for a LatLngBounds.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Creates a bounds with a given southwest and northeast coordinate.
     * @param southwestLatLng Southwest corner of the bounds.
     * @param northeastLatLng Northeast corner of the bounds.
     * @exception IllegalArgumentException if the southwest latitude is above the northeast latitude.
     */
    public LatLngBounds(LatLng southwestLatLng, LatLng northeastLatLng) {            
        // Equal latitudes are allowed. Longitudes are not checked: either order is accepted, and
        // createLatLngBounds keeps whichever span is narrower.
        if (southwestLatLng.latitude > northeastLatLng.latitude) {
            throw new IllegalArgumentException(
                    "The latitude of the northeast corner is below the latitude of the southwest corner.");
        }
        
        // No point list is passed, so the span across the antimeridian is taken whenever it is the
        // narrower one.
        this.createLatLngBounds(northeastLatLng, southwestLatLng, null /* points */);
        
        // These must run after createLatLngBounds. They read m_bbox if the posted event has
        // already run, and otherwise derive the corners from m_northEast and m_southWest.
        this.northeast = initializeNorthEast();
        this.southwest = initializeSouthWest();
    }
       
    /**
     * Returns true iff the provided geographic point is within the bounds (boundary included).
     * @param point The point being tested.
     * @return True if the provided geographic point is within the bounds (boundary included).
     */
    public boolean contains(LatLng point) {
        // m_bbox is set only after the posted event has run. Until then the check falls back to
        // the corner math below. Boundary points count as inside on both paths.
        boolean rtn = false;
        if (m_bbox != null) {
            rtn = this.m_bbox.contains(MapFactory.createGeoCoordinate(point.latitude, point.longitude));
        }
        else {
            rtn = contains(this.northeast, this.southwest, point);
        }
        return rtn;
    }
    
    /**
     * Bounds Northeast corner.
     */
    public final LatLng northeast;
    
    /**
     * Bounds Southwest corner.
     */
    public final LatLng southwest;

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds c = (LatLngBounds) o;
        // Only the corners are compared; m_bbox and the point list are ignored, which keeps this
        // in step with hashCode.
        return c.southwest.equals(this.southwest) && c.northeast.equals(this.northeast);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // 961 is 31*31, the usual multiply-by-31 scheme seeded with 1, over the same two corners
        // that equals uses.
        int hashResult = 961 + this.northeast.hashCode();
        return 31 * hashResult + this.southwest.hashCode();
    }
    
    /**
     * Returns the smallest bounds that contain both this bounds and the given point.
     * @param point The point to include in the bounds.
     * @return The smallest bounds containing both this bounds and the given point.
     */
    public LatLngBounds including(LatLng point) {
        // The bounds are rebuilt from the points they were built from, if any, then both corners
        // (southwest first) plus the point, so the builder widens this very box on the nearer
        // side. For example, (0,0)-(10,10) including (5,20) gives (0,0)-(10,20).
        Builder builder = builder();
        if (m_points != null) builder.m_points.addAll(m_points);
        return builder.include(this.southwest).include(this.northeast).include(point).build();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "LatLngBounds{" +
                "southwest=lat/lng: (" + this.southwest.latitude + "," + this.southwest.longitude + 
                "), northeast=lat/lng: (" + this.northeast.latitude + "," + this.northeast.longitude + ")}";
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Northeast is written before southwest; the Parcel constructor reads them in this order.
        dest.writeParcelable(this.northeast, flags);
        dest.writeParcelable(this.southwest, flags);
    }
    
    private GeoBoundingBox m_bbox;
    
    /**
     * Reads in the order writeToParcel wrote. The bounds are rebuilt from the corners alone,
     * without the original points.
     */
    private LatLngBounds(Parcel in) {
        LatLng northEast = in.readParcelable(LatLng.class.getClassLoader());
        LatLng southWest = in.readParcelable(LatLng.class.getClassLoader());
        this.createLatLngBounds(northEast, southWest, null);
        
        this.northeast = initializeNorthEast();
        this.southwest = initializeSouthWest();
    }
        
    private LatLngBounds(Builder builder) {
        // All four extremes are seeded from the first point so the loop only widens them.
        // A longitude outside the span so far widens it on the nearer side, east on a tie, so
        // points at 170 and -170 give west 170 and east -170, across the antimeridian.
        double m_north = builder.m_points.get(0).latitude;
        double m_east = builder.m_points.get(0).longitude;
        double m_south = builder.m_points.get(0).latitude;
        double m_west = builder.m_points.get(0).longitude;
        for (LatLng point: builder.m_points) {
            if (point.latitude > m_north) {
                m_north = point.latitude;
            }
            if (point.latitude < m_south) {
                m_south = point.latitude;
            }
            if (!contains(new LatLng(0, m_east), new LatLng(0, m_west), new LatLng(0, point.longitude))) {
                if ((point.longitude - m_east + 360) % 360 <= (m_west - point.longitude + 360) % 360) {
                    m_east = point.longitude;
                }
                else {
                    m_west = point.longitude;
                }
            }
        }
        LatLng southWest = new LatLng(m_south, m_west);
        LatLng northEast = new LatLng(m_north, m_east);

        // The points are passed along so the wrap-around span is used only if it still holds every
        // point.
        createLatLngBounds(northEast, southWest, builder.m_points);
        
        this.northeast = initializeNorthEast();
        this.southwest = initializeSouthWest();           
    }
    /**
     * Center of the bounds. It comes from m_bbox when that is set; otherwise it is the latitude
     * average and the midpoint of the longitudes going east from southwest to northeast.
     */
    public LatLng getCenter() {
        double lat_avg;
        double lng_avg;
        double a;
        double b;
        double c;
        
        LatLng latlng = new LatLng(0,0);
        if(m_bbox != null)
        {
        	GeoCoordinate center = m_bbox.getCenter();
        	latlng = new LatLng(center.getLatitude(),center.getLongitude());
        }
        else {
        	// Latitude is the plain average. b and c are the corner longitudes shifted to [0,360].
        	lat_avg=0.5*(northeast.latitude+southwest.latitude);
	        b = (southwest.longitude + 180) ;
	        c = (northeast.longitude + 180) ;
	        
	        // After this, a is the distance between the two longitudes and c is the smaller one.
	        if (b < c) {
	            a = c - b;
	            c = b;
	        }
	        else {
	            a = b - c;
	        }
	        
	        // The bounds run east from southwest to northeast. If southwest is not east of
	        // northeast, the midpoint is direct: corners -100 and 120 give b=80, c=300, so a=220,
	        // c=80, and the result is 110+80-180 = 10. Otherwise the bounds cross the antimeridian,
	        // a is the gap outside them and c the northeast longitude, so the midpoint is opposite
	        // the gap's middle: corners 100 and -170 give a=270, c=10, and 135+10-360 = -215,
	        // which is brought back into range below as 145.
	        if (southwest.longitude <= northeast.longitude) {
	            lng_avg =0.5*a + c - 180; 
	        }
	        else {
	            lng_avg = 0.5*a + c - 360;
	        }
	        
	        // A center on or past the antimeridian is brought back into range, and one on it is
	        // reported as 180. Corners 170 and -170 give 170+10-360 = -180, which is returned as 180.
	        if (lng_avg <= -180)
	            lng_avg += 360;
	        latlng= new LatLng(lat_avg, lng_avg);
        }
        return latlng;
    }
    
    /**
     * Stores the corners and points, then posts the GeoBoundingBox creation. With no MapView the
     * event runs at once if the map engine exists; otherwise it retries every 100 ms, so m_bbox
     * may still be null when a constructor returns.
     */
    private void createLatLngBounds(final LatLng northEast, final LatLng southWest, final ArrayList<LatLng> points) {
        m_northEast = northEast;
        m_southWest = southWest;
        m_points = points;
    	
        MapEventQueue.getInstance().post(new MapEvent() {

			@Override
			public void run(Object arg, Map map) {
		        // Two candidate boxes with the same latitudes: one with the corner longitudes as
		        // given, one with them swapped, covering the other way round the globe.
		        GeoBoundingBox bboxEastward = MapFactory.createGeoBoundingBox(MapFactory.createGeoCoordinate(m_northEast.latitude, m_southWest.longitude),
                        MapFactory.createGeoCoordinate(m_southWest.latitude, m_northEast.longitude));
		        
		        GeoBoundingBox bboxWestward = MapFactory.createGeoBoundingBox(MapFactory.createGeoCoordinate(m_northEast.latitude, m_northEast.longitude),
                        MapFactory.createGeoCoordinate(m_southWest.latitude, m_southWest.longitude));
		        
		        // The narrower box wins, and the given order wins a tie. For longitudes -170 and
		        // 170, the box as given is 340 wide and the swapped one 20, so the swapped one is
		        // tried.
		        if (bboxEastward.getWidth() <= bboxWestward.getWidth()) {
		        	m_bbox = bboxEastward;
		        }
		        else {
		        	// The swapped box is taken only if it holds every builder point. With a null
		        	// list (from the corner or Parcel constructor) it always qualifies.
		        	if (containsAllPoints(bboxWestward, m_points)) {
		        		m_bbox = bboxWestward;
		        	}
		        	else {
		        		m_bbox = bboxEastward;
		        	}
		        }
		        		
			}
        	
        });
    }
    
    private LatLng m_northEast;
    private LatLng m_southWest;
    private ArrayList<LatLng> m_points;
    
	/**
	 * Returns true for a null list, and stops at the first point outside bbox.
	 */
	private boolean containsAllPoints(GeoBoundingBox bbox, ArrayList<LatLng> points) {
		boolean rtn = true;
		if (points != null) {
			Iterator<LatLng> iterator = points.iterator();
		    while (iterator.hasNext()) {
		    	LatLng point = iterator.next();
		    	if (!bbox.contains(MapFactory.createGeoCoordinate(point.latitude, point.longitude))) {
		    		rtn = false;
		    		break;
		    	}
		    }
		}
		return rtn;
	}
    
	/**
	 * Same test, but using this class's corner math instead of m_bbox.
	 */
	private boolean containsAllPoints(LatLng northEast, LatLng southWest, ArrayList<LatLng> points) {
		boolean rtn = true;
		if (points != null) {
			Iterator<LatLng> iterator = points.iterator();
		    while (iterator.hasNext()) {
		    	LatLng point = iterator.next();
		    	if (!contains(northEast, southWest, point)) {
		    		rtn = false;
		    		break;
		    	}
		    }
		}
		return rtn;
	}

    /**
     * Southwest corner: south latitude from m_bbox's bottom-right, west longitude from its
     * top-left.
     */
    private LatLng initializeSouthWest() {
    	LatLng rtn = null;
    	if (m_bbox != null) {
    		rtn = new LatLng(m_bbox.getBottomRight().getLatitude(),m_bbox.getTopLeft().getLongitude());
    	}
    	else {
	        // Mirrors createLatLngBounds on [0,360] longitudes. If the wrap-around span is shorter
	        // than the direct one and still holds all points, the corner longitudes trade places.
	        if(normalize(m_northEast)[1] >= normalize(m_southWest)[1]) {
	            if (normalize(m_northEast)[1] - normalize(m_southWest)[1] <= normalize(m_southWest)[1] + 360 - normalize(m_northEast)[1]) {
	                // Does not contain dateline
	            	rtn = m_southWest;
	            }
	            else {
	            	// For corners (20,170) and (10,-170): direct span 340, wrap 20, and both
	            	// points fit, so southwest becomes (10,170).
	            	if (containsAllPoints(new LatLng(m_northEast.latitude, m_southWest.longitude), new LatLng(m_southWest.latitude, m_northEast.longitude), m_points)) {
	            		rtn = new LatLng(m_southWest.latitude, m_northEast.longitude);
	            	}
	                else {
	            		rtn = m_southWest;
	                }
	            }
	        }
	        else {
	            if (normalize(m_northEast)[1] + 360 - normalize(m_southWest)[1] <= normalize(m_southWest)[1] - normalize(m_northEast)[1]) {
	            	rtn = m_southWest;
	            }
	            else {
	            	if (containsAllPoints(new LatLng(m_northEast.latitude, m_southWest.longitude), new LatLng(m_southWest.latitude, m_northEast.longitude), m_points)) {
	            		rtn = new LatLng(m_southWest.latitude, m_northEast.longitude);
	            	}
	                else {
	                	rtn = m_southWest;
	                }
	            }
	        }
    	}
        // A west edge exactly on the antimeridian is reported as -180, the start of the longitude
        // range.
        if (rtn.longitude == 180) {
        	rtn = new LatLng(rtn.latitude, -180);
        }
    	return rtn;
	}

    /**
     * Northeast corner: north latitude from m_bbox's top-left, east longitude from its
     * bottom-right.
     */
    private LatLng initializeNorthEast() {
    	LatLng rtn = null;
    	if (m_bbox != null) {
    		rtn = new LatLng(m_bbox.getTopLeft().getLatitude(),m_bbox.getBottomRight().getLongitude());
    	}
    	else {
	        // Same span test as initializeSouthWest. When the corners trade places, the result is
	        // the north latitude with the former west longitude; the example above gives
	        // (20,-170).
	        if (normalize(m_northEast)[1] >= normalize(m_southWest)[1]) {
	            if (normalize(m_northEast)[1] - normalize(m_southWest)[1] <= normalize(m_southWest)[1] + 360 - normalize(m_northEast)[1]) {
	                // Does not contain dateline
	            	rtn = m_northEast;
	            }
	            else {
	            	if (containsAllPoints(new LatLng(m_northEast.latitude, m_southWest.longitude), new LatLng(m_southWest.latitude, m_northEast.longitude), m_points)) {
	            		rtn =  new LatLng(m_northEast.latitude, m_southWest.longitude);
	                }
	                else {
	            		rtn = m_northEast;
	                }
	            }
	        }
	        else {
	            if (normalize(m_northEast)[1] + 360 - normalize(m_southWest)[1] <= normalize(m_southWest)[1] - normalize(m_northEast)[1]) {
	            	rtn = m_northEast;
	            }
	            else {
	            	if (containsAllPoints(new LatLng(m_northEast.latitude, m_southWest.longitude), new LatLng(m_southWest.latitude, m_northEast.longitude), m_points)) {
	            		rtn = new LatLng(m_northEast.latitude, m_southWest.longitude);
	                }
	                else {
	            		rtn = m_northEast;
	                }
	            }
	        }
    	}
        // An east edge exactly on the antimeridian is reported as 180, the end of the longitude
        // range.
        if (rtn.longitude == -180) {
        	rtn = new LatLng(rtn.latitude, 180);
        }
    	return rtn;
	}

    /* Shifts lat/lng so that latitude is in [0,180] and longitude in [0,360]
     */
    private double[] normalize(LatLng latLng) {
        double[] rtn = new double[2];
        rtn[0] = latLng.latitude + 90;
        rtn[1] = latLng.longitude + 180;
        return rtn;
    }
    
    /**
     * True only for a longitude of exactly -180 or 180.
     */
    private boolean rightOnDateLine(LatLng latLng) {
    return normalize(latLng)[1] == 0 || normalize(latLng)[1] == 360;
    }
    
    /**
     * Checks if the given latitude is in range of the region defined by the two latLng
     */
    
    private boolean isLatitudeInRange(LatLng northEast, LatLng southWest, LatLng point) {
        // Inclusive at both ends. Shifting by 90 leaves the order unchanged.
        return normalize(northEast)[0] >= normalize(point)[0] 
                && normalize(southWest)[0] <= normalize(point)[0];
    }

    /**
     * Checks if the given LatLng is contained within the bounds defined by the two corners
     */
	private boolean contains(LatLng northEast, LatLng southWest, LatLng point) {
        // Longitude is tested first, on the [0,360] scale. Latitude is checked only if longitude
        // passes.
        boolean rtn = false;
        double [] toCheck = normalize(point);
        
        // When both corners lie on the antimeridian, only points on it match in longitude.
        if (rightOnDateLine(southWest) && rightOnDateLine(northEast)) {
            if(rightOnDateLine(point)) {
                rtn = true;
            }
        }
        else if (rightOnDateLine(point) && (rightOnDateLine(southWest) || rightOnDateLine(northEast))) {
            // A point on the antimeridian matches if either corner lies on it, whether that corner
            // uses -180 or 180.
            rtn = true;
        }
        else if(normalize(northEast)[1] >= normalize(southWest)[1]) {
            // Corners in order: the point must lie between them, edges included.
            if (normalize(northEast)[1] >= toCheck[1] && normalize(southWest)[1] <= toCheck[1]) {
                rtn = true;
            }
        }
        else {
            // East is below west, so the box wraps and a point matches at or beyond either edge.
            // With west 170 (350) and east -170 (10), a point at 179 becomes 359 and matches.
            if (normalize(northEast)[1] >= toCheck[1] || normalize(southWest)[1] <= toCheck[1]) {
                rtn = true;
            }
        }
        
        if (rtn) {
            // Only check lats if we are within the longitude in some manner
            rtn = isLatitudeInRange(northEast, southWest, point);
        }
        
        return rtn;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
     */
   public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {

        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            return new LatLngBounds(in);
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };
}
