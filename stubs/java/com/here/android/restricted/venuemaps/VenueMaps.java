// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.restricted.venuemaps;

import android.content.Context;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;

import java.util.Collections;
import java.util.List;

/**
 * Indoor maps. The stand-in has no venue data: its coverage is known and empty.
 */
public class VenueMaps {
	private static VenueMaps s_instance;

	public static synchronized VenueMaps getVenueMaps(Context context) {
		if (s_instance == null) {
			s_instance = new VenueMaps();
		}
		return s_instance;
	}

	public boolean coverageInformationDownloaded() {
		return true;
	}

	public void refreshVenues(VenueMapListener listener) {
		listener.onCoverageDownloaded(true);
	}

	public List<VenueInfo> getVenuesIn(GeoBoundingBox box) {
		return Collections.emptyList();
	}

	public List<VenueInfo> getVenuesAt(GeoCoordinate coordinate) {
		return Collections.emptyList();
	}

	public VenueRetrievalResult getVenue(VenueInfo venue, VenueMapListener listener) {
		return VenueRetrievalResult.REQUIRES_DOWNLOAD;
	}

	public void downloadVenue(VenueInfo venue, VenueMapListener listener) {
		listener.onVenueDataDownloaded(venue, false);
	}
}
