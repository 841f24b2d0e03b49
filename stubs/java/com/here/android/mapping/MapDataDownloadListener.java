// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

public interface MapDataDownloadListener {
	void onMapDataDownloadStart();

	void onMapDataDownloadInProgress();

	void onMapDataDownloadEnd();
}
