// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.view.View;

import com.here.android.common.GeoCoordinate;

/**
 * What a MapView shows.
 */
public interface Map {
	public interface MapTransformListener {
		void onMapTransformStart();

		void onMapTransformEnd(MapState state);
	}

	public interface InfoBubbleAdapter {
		View getInfoBubbleContents(MapMarker marker);

		View getInfoBubble(MapMarker marker);
	}

	GeoCoordinate getCenter();

	void setCenter(GeoCoordinate center, MapAnimation animation);
}
