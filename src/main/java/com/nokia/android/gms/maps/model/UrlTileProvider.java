/*
 * Tile provider base whose tiles come from getTileUrl; the final getTile always returns null.
 */
package com.nokia.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
	public UrlTileProvider(int width, int height) {
		
	}
	
	public abstract URL getTileUrl(int x, int y, int zoom);

	@Override
	public final Tile getTile(int x, int y, int zoom) {
		return null;
	}; 
}
