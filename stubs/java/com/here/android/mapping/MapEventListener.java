// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

import android.graphics.PointF;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.ViewObject;

import java.util.List;

public interface MapEventListener {
	void onMapAnimatingEnd();

	void onMapAnimatingStart();

	boolean onMapObjectsSelected(List<ViewObject> objects);

	void onMapMoveEnd(GeoCoordinate center);

	void onMapMoveStart();

	void onMapSchemeSet();

	boolean onTap(PointF p);

	boolean onLongPressed(PointF p);

	boolean onDoubleTap(PointF p);

	boolean onTwoFingerTap(PointF p);

	boolean onPinchZoom(float scaleFactor, PointF p);

	boolean onRotate(float angle);

	boolean onTilt(float angle);

	void onLongPressReleased();
}
