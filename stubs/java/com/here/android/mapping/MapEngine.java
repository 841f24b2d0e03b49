// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine behind all maps. The stand-in downloads no map data, so its download listeners are
 * only kept.
 */
public class MapEngine {
	private final List<MapDataDownloadListener> m_downloadListeners = new ArrayList<MapDataDownloadListener>();
	private int m_resumed;

	MapEngine() {
	}

	public void onResume() {
		m_resumed++;
	}

	public void onPause() {
		m_resumed--;
	}

	public void addMapDataDownloadListener(MapDataDownloadListener listener) {
		m_downloadListeners.add(listener);
	}

	public void removeMapDataDownloadListener(MapDataDownloadListener listener) {
		m_downloadListeners.remove(listener);
	}
}
