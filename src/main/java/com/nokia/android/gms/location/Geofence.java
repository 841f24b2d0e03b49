/*
 * Describes a geofence and builds one through a nested builder that tracks which required settings
 * are still missing. Each setter that accepts its argument clears one bit from a pending mask that
 * starts with all five bits set, while an out-of-range argument is quietly ignored and leaves its
 * bit set. build refuses to produce a geofence until every bit is cleared, then copies the
 * builder's values into an inner implementation whose package-private getters expose them.
 * Notification responsiveness has no mask bit, so it is optional and stays 0 unless set.
 */
package com.nokia.android.gms.location;

public interface Geofence {
    static final int GEOFENCE_TRANSITION_ENTER = 1;
    static final int GEOFENCE_TRANSITION_EXIT = 2;
    static final int GEOFENCE_TRANSITION_DWELL = 4;

    public static final int NEVER_EXPIRE = -1;
    
    public String getRequestId();
    
    public static final class Builder {
    
    	private static final int REGION_SET = 1;
    	private static final int EXPIRATION_SET = 2;
    	private static final int LOITERING_SET = 4;
    	private static final int REQUESTID_SET = 8;
    	private static final int TRANSITION_TYPES_SET = 16;
    	/**
    	 * Union of the five setting bits; a fresh builder starts with every required setting
    	 * pending.
    	 */
    	private static final int ALL_MASKS = REGION_SET | EXPIRATION_SET | LOITERING_SET | REQUESTID_SET | TRANSITION_TYPES_SET;
    	
    	private double m_lat = 0;
    	private double m_lng = 0;
    	private float m_rad = 0;
    	private long m_expd = 0;
    	private long m_loit = 0;
    	private long m_resp = 0;
    	private String m_reqId = null;
    	private int m_ttypes = 0;
		/**
		 * A bit still set here names a required setting that no setter has accepted yet.
		 */
		int m_valueMask = Builder.ALL_MASKS;
		
        /**
         * Throws IllegalArgumentException while any bit remains; for example, skipping
         * setLoiteringDelay leaves 4 set. Values are copied at this moment, so later setter calls
         * do not change a geofence already built.
         */
        public Geofence build() {
        	if (m_valueMask != 0)
        		throw new IllegalArgumentException();
        	return new GeofenceImpl(this);
        }
    
        /**
         * Latitude must lie in (-90, 90] and longitude in (-180, 180], with a positive radius; a
         * latitude of exactly -90 or a radius of 0 is ignored and the region stays pending.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
        	if ( (latitude > -90.0 && latitude <= 90.0) &&
        	     (longitude > -180.0 && longitude <= 180.0) &&
        	     radius > 0.0f
        
        	    ) {
        		m_lat = latitude;
        		m_lng = longitude;
        		m_rad = radius;
            	m_valueMask &= ~REGION_SET;
        	}
        	return this;
        }
    
        public Builder setExpirationDuration(long durationMs) {
        	// NEVER_EXPIRE needs its own test because -1 fails the non-negative check; other
        	// negatives, such as -5, are ignored.
        	if (durationMs == NEVER_EXPIRE || durationMs >= 0L) {
        		m_expd = durationMs;
            	m_valueMask &= ~EXPIRATION_SET;
            }	
        	return this;
        }
    
        public Builder setLoiteringDelay(long loiteringDelayMs) {
        	if (loiteringDelayMs >= 0L) {
        		m_loit = loiteringDelayMs;
            	m_valueMask &= ~LOITERING_SET;
        	}	
        	return this;
        }
    
        public Builder setNotificationResponsiveness(long responsivenessMs) {
        	// Has no mask bit, so build succeeds without this call and a negative value leaves the
        	// previous one.
        	if (responsivenessMs >= 0L)
        		m_resp = responsivenessMs;
        	return this;
        }
    
        public Builder setRequestId(String requestId) {
        	if (requestId != null) {
        		// Copies into a new String instance, so the geofence does not hold the caller's
        		// object.
        		m_reqId = new String(requestId);
            	m_valueMask &= ~REQUESTID_SET;
            }
        	return this;
        }
    
        public Builder setTransitionTypes(int types) {
        	// Any non-zero mask is stored unchanged, including bits outside the three transition
        	// constants; 0 leaves the setting pending.
        	if (types != 0) {
        		m_ttypes = types;
            	m_valueMask &= ~TRANSITION_TYPES_SET;
        	}	
        	return this;
        }
    	
    	/**
    	 * Inner (non-static) class of Builder, so it is created through an enclosing builder, as
    	 * build does.
    	 */
    	class GeofenceImpl implements Geofence {
    	
    		private String m_requestId = null;
    		private double m_latitude = 0;
    		private double m_longitude = 0;
    		private float m_radius = 0;
    		private long m_expirationDuration = 0;
    		private long m_loiteringDelay = 0;
    		private long m_notificationResponsiveness = 0;
    		private int m_transitionTypes = 0;

    		public GeofenceImpl(Builder bld) {
    			m_requestId = bld.m_reqId;
    			m_latitude = bld.m_lat;
    			m_longitude = bld.m_lng;
    			m_radius = bld.m_rad;
    			m_expirationDuration = bld.m_expd;
    			m_loiteringDelay = bld.m_loit;
    			m_notificationResponsiveness = bld.m_resp;
    			m_transitionTypes = bld.m_ttypes;
    		}
		
			@Override
			public String getRequestId() {
				return m_requestId;
			}
		
			double getLatitude() {
				return m_latitude;
			}
		
			double getLongitude() {
				return m_longitude;
			}
		
			float getRadius() {
				return m_radius;
			}
		
			long getExpirationDuration() {
				return m_expirationDuration;
			}
		
			long getLoiteringDelay() {
				return m_loiteringDelay;
			}
		
			long getResponsiveness() {
				return m_notificationResponsiveness;
			}
		
			/**
			 * True when the stored types share any bit with transition; for types 5 (enter and
			 * dwell), EXIT (2) gives 5 & 2 = 0, so false.
			 */
			boolean isTransitionEnabled(int transition) {
				return (m_transitionTypes & transition) > 0;
			}
	    }
    }
}
