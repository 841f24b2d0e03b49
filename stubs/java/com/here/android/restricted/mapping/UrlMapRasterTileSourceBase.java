// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.restricted.mapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Tiles fetched from the address that getUrl gives for each tile.
 */
public abstract class UrlMapRasterTileSourceBase extends MapRasterTileSource {

	public abstract String getUrl(int x, int y, int zoom);

	@Override
	public boolean hasTile(int x, int y, int zoom) {
		return getUrl(x, y, zoom) != null;
	}

	@Override
	public byte[] getTile(int x, int y, int zoom) {
		String url = getUrl(x, y, zoom);
		if (url == null) {
			return null;
		}
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
