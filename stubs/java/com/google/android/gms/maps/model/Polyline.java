// Stand-in for Google Play Services' Polyline (a map renderer, not rebuilt): a line the map keeps until removed, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.owner = owner;
		points = new ArrayList<>(options.points);
		width = options.width;
		color = options.color;
	}

	public void remove() {
		owner.remove(this);
	}
}
