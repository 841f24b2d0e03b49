/*
 * Connects the tile provider held in TileOverlayOptions to a HERE map as a raster tile source.
 * Add, remove, cache clearing, visibility and z-index changes are posted to the shared MapEvent
 * queue and done later by a private or protected worker method. The setters store the new value in
 * the options at once. The workers do nothing while m_source is null, that is, before
 * doAddTileOverlay has run or after removal. The two inner source classes ask the provider for
 * tile bytes or tile URLs on demand. m_mapView and m_option are dereferenced without checks and
 * must be set before these methods are called.
 */
package com.nokia.android.gms.maps.model;

import com.here.android.mapping.MapOverlayType;
import com.here.android.mapping.MapView;
import com.here.android.restricted.mapping.Map;
import com.here.android.restricted.mapping.MapRasterTileSource;
import com.here.android.restricted.mapping.UrlMapRasterTileSourceBase;

import java.net.URL;

public class TileOverlay {
	
	/**
	 * Shared by all instances to number ids: the first overlay gets "TileOverlay-0", the next
	 * "TileOverlay-1".
	 */
	private static int count = 0;
	
	private MapEventQueue mQueue;
	// string identifier of the overlay
	private String m_id;
	protected MapView m_mapView = null;
	protected MapRasterTileSource m_source = null;
	protected TileOverlayOptions m_option = null;
	
	protected TileOverlay() {
		mQueue = MapEventQueue.getInstance();
		m_id = "TileOverlay-" + count;
		++count;
	}
	
	/**
	 * Casts to the restricted Map type, which offers the raster tile source calls.
	 */
	private Map map() {
		return (Map)m_mapView.getMap();
	}
	
	public void clearTileCache() {
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object arg, Map map) {
				doClearTileCache();
			}});
	}
	
	/**
	 * Clears by taking the source off the map and putting the same source back.
	 */
	private void doClearTileCache() {
		if (m_source != null) {
			map().removeRasterTileSource(m_source);
			// Short pause before the source is added again.
			try { Thread.sleep(100); } catch (Exception e){};
			map().addRasterTileSource(m_source);
		}
	}
	
	/**
	 * Equality rests only on the hash of the id string, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o instanceof TileOverlay) {
			if (hashCode() == ((TileOverlay)o).hashCode()) {
				result = true;	
			}
			else result = false;
		}
		return result;		
	}

	public String getId() {
		return m_id;
	}
	
	public float getZIndex() {
		return m_option.getZIndex();
	}
		
	@Override
	public int hashCode() {
		return m_id.hashCode();
	}
	
	public boolean isVisible() {
		return m_option.isVisible();
	}
	
	public void remove() {
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object arg, Map map) {
				removeTileOverlay();
			}});
	}
	
	/**
	 * Nulling m_source turns later visibility, z-index and cache calls into no-ops.
	 */
	protected void removeTileOverlay() {
		if (m_source != null) {
			map().removeRasterTileSource(m_source);
			m_source = null;
		}
	}
	
	public void setVisible(boolean visible) {
		m_option.visible(visible);
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object arg, Map map) {
				doVisible();
			}});
	}
	
	private void doVisible() {
		if (m_source == null) return;
		// Shows or hides zoom levels 1 through 20 as one range.
		if (m_option.isVisible()) m_source.showAtZoomRange(1, 20);
		else m_source.hideAtZoomRange(1, 20);
	}
	
	public boolean getFadeIn() {
		return m_option.getFadeIn();
	}
	
	/**
	 * Only the options change; nothing is posted to the map.
	 */
	public void setFadeIn( boolean fadeIn ) {
		m_option.fadeIn(fadeIn);
	}
	
	public void setZIndex(float zIndex){
		m_option.zIndex(zIndex);
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object arg, Map map) {
				doSetZIndex();
			}});
	}
	
	private void doSetZIndex() {
		if (m_source == null) return;
		// Scales by 1000 and truncates to int: 1.5 becomes 1500 and 0.0004 becomes 0.
		m_source.setZIndex((int) (m_option.getZIndex() * 1000));
	}
	
	protected void addTileOverlay() {
		mQueue.post(new MapEvent(m_mapView) {
			@Override
			public void run(Object arg, Map map) {
				doAddTileOverlay();
			}});
	}
	
	protected void doAddTileOverlay() {
		TileProvider provider = m_option.getTileProvider();
		// URL providers get a source that fetches by URL; any other provider gets one that returns
		// raw bytes.
		if (UrlTileProvider.class.isInstance(provider)) {
			m_source = new HereUrlTileSource();
		} else {
			m_source = new HereTileSource();
		}
		// The provider's toString becomes the cache prefix.
		m_source.setCachePrefix(m_option.getTileProvider().toString());
		// Z-index and visibility are applied to the new source before it is added to the map.
		doSetZIndex();
		doVisible();
		m_source.setOverlayType(MapOverlayType.FOREGROUND_OVERLAY);
		map().addRasterTileSource(m_source);
	}
	
	private class HereTileSource extends MapRasterTileSource {
		public HereTileSource() {
		}
		
		/**
		 * Reports every tile as present and leaves absence to getTile.
		 */
		@Override
		public boolean hasTile(int x, int y, int zoomLevel) {
			return true;
		}

		@Override
		public byte[] getTile(int x, int y, int zoomLevel) {
			Tile tile = m_option.getTileProvider().getTile(x, y, zoomLevel);
			// Both a null tile and NO_TILE come back as null.
			return (tile == null || tile == TileProvider.NO_TILE) ? null : tile.data;
		}
	}
	
	private class HereUrlTileSource extends UrlMapRasterTileSourceBase {
		public HereUrlTileSource() {
		}

		@Override
		public String getUrl(int x, int y, int zoomLevel) {
			// The cast holds because doAddTileOverlay picks this class only for UrlTileProvider
			// instances.
			UrlTileProvider provider = (UrlTileProvider)m_option.getTileProvider();
			URL url = provider.getTileUrl(x, y, zoomLevel);
			return (url == null) ? null : url.toExternalForm();
		}
	}
}
