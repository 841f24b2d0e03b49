/*
 * Holds tile overlay settings: provider, z-index, visibility and fade-in, with setters that return
 * the same instance for chaining. Defaults are no provider, z-index 0, visible and fade-in on.
 * Only the z-index and the two flags are parcelled, so an instance rebuilt from a parcel has no
 * tile provider.
 */
package com.nokia.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class TileOverlayOptions implements Parcelable {
	
	public static final Creator<TileOverlayOptions> CREATOR = new Creator<TileOverlayOptions>() {

		@Override
		public TileOverlayOptions createFromParcel(Parcel source) {
			return new TileOverlayOptions(source);
		}

		@Override
		public TileOverlayOptions[] newArray(int size) {
			return new TileOverlayOptions[size];
		}

	};
	private TileProvider m_provider = null;
	private float m_zIndex = 0;
	private boolean m_visible = true;
	private boolean m_fadeIn = true;
		

	public TileOverlayOptions() {
		super();
	}

	/**
	 * Reads z-index, visibility and fade-in, the order writeToParcel writes them. The provider
	 * keeps its default of null.
	 */
	private TileOverlayOptions(Parcel source) {
		m_zIndex = source.readFloat();
		m_visible = source.readInt() == 1;
		m_fadeIn = source.readInt() == 1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes in the order the parcel constructor reads, booleans as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(m_zIndex);
		dest.writeInt(m_visible ? 1 : 0);
		dest.writeInt(m_fadeIn ? 1 : 0);
	}
	
	public TileOverlayOptions fadeIn(boolean fadeIn) {
		m_fadeIn = fadeIn;
		return this;
	}
	
	public boolean getFadeIn() {
		return m_fadeIn;
	}

	public TileProvider getTileProvider() {
		return m_provider;
	}
	
	public float getZIndex() {
		return m_zIndex;
	}

	public boolean isVisible() {
		return m_visible;
	}
	
	/**
	 * Stores the provider as given; TileOverlay later calls it for each tile.
	 */
	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		m_provider = tileProvider;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		m_visible = visible;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		m_zIndex = zIndex;
		return this;
	}
}
