// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

public interface MapMarkerDragListener {
	void onMarkerDrag(MapMarker marker);

	void onMarkerDragEnd(MapMarker marker);

	void onMarkerDragStart(MapMarker marker);
}
