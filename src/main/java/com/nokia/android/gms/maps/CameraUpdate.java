package com.nokia.android.gms.maps;

/** Base class of camera changes applied to a MapView. */
public abstract class CameraUpdate
{
  abstract void update(MapView mapView, boolean animate);

  public static final double clampZoom(double zoom)
  {
    // Limits zoom to GoogleMap.sMinZoomLevel..21; for example 25 becomes 21.
    return Math.max(GoogleMap.sMinZoomLevel, Math.min(GoogleMap.MAX_ZOOM_LEVEL, zoom));
  }
}
