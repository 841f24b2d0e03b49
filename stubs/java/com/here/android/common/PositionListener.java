// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

public interface PositionListener {
	void onPositionUpdated(LocationMethod method, GeoPosition position);

	void onPositionFixChanged(LocationMethod method, LocationStatus status);
}
