package com.nokia.android.gms.maps.model;

/**
 * Supplies the image of each tile of a tile overlay.
 */
public interface TileProvider {

	/**
	 * Returned when there is no tile at a place; nothing is drawn there.
	 */
	public static final Tile NO_TILE = new Tile(-1, -1, null);

	Tile getTile(int x, int y, int zoom);
}
