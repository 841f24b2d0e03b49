package com.nokia.android.gms.maps;

import android.graphics.Point;

import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.LatLngBounds;

/** Creates CameraUpdate objects. */
public class CameraUpdateFactory
{
  /**
   * Factory method for CameraUpdate for creating CameraPosition class for update.
   * @param cameraPosition CameraPosition to update.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
  {
    // The camera's target is checked only when the update is applied, and a null target then
    // throws.
    return new CameraPositionUpdate(cameraPosition);
  }

  /**
   * Factory method for CameraUpdate for creating LatLng object for update.
   * @param latLng Center aimed position.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate newLatLng(LatLng latLng)
  {
    // Keeps the cached zoom and moves only the target.
    return new CameraLatLngUpdate(latLng);
  }

  /**
   * Factory method for CameraUpdate for creating LatLngBound object for update.
   * @param bounds Area to zoom.
   * @param padding Padding of boundingBox.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
  {
    // Fits into the map's own size minus twice the padding, measured once the map has a size.
    return new CameraLatLngUpdate(bounds, padding);
  }

  /**
   * Factory method for CameraUpdate for creating LatLngBound object for update.
   * @param bounds Area to zoom.
   * @param width Width of a rectangle boundingBox will be fitted into.
   * @param height Height of a rectangle boundingBox will be fitted into.
   * @param padding Padding of boundingBox.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
  {
    // Fits into width and height minus twice the padding: 300x200 with padding 20 gives 260x160.
    return new CameraLatLngUpdate(bounds, width, height, padding);
  }
  
  /**
   * Factory method for CameraUpdate for creating LatLng object by zoom for update.
   * @param latLng Position Center aimed position.
   * @param zoom Zoom value.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
  {
    // The zoom is clamped when the update is created.
    return new CameraLatLngUpdate(latLng, zoom);
  }

  /**
   * Factory method for CameraUpdate for creating scroll value for update.
   * @param xPixel Pixels to scroll screen in x direction.
   * @param yPixel Pixels to scroll screen in y direction.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate scrollBy(float xPixel, float yPixel)
  {
    // Pixels are screen offsets; the cached camera is not updated.
    return new CameraScrollUpdate(xPixel, yPixel);
  }

  /**
   * Factory method for CameraUpdate for creating zoom value for update.
   * Zooms to screen position relative to map view coordinates.
   * @param amount Zoom amount.
   * @param focus Position around where to zoom to.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate zoomBy(float amount, Point focus)
  {
    // The focus is a pixel point in map view coordinates; the amount is added to the current zoom.
    return new CameraZoomUpdate(amount, focus);
  }

  /**
   * Factory method for CameraUpdate for creating zoom value for update.
   * @param amount Zoom amount.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate zoomBy(float amount)
  {
    // A negative amount zooms out; the result is clamped.
    return new CameraZoomUpdate(CameraZoomUpdate.ZoomUpdateType.BY, amount);
  }

  /**
   * Factory method for CameraUpdate for creating zoom value for update.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate zoomIn()
  {
    // One level up from the current zoom, clamped at 21.
    return new CameraZoomUpdate(CameraZoomUpdate.ZoomUpdateType.IN);
  }

  /**
   * Factory method for CameraUpdate for creating zoom value for update.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate zoomOut()
  {
    // One level down from the current zoom, clamped at GoogleMap.sMinZoomLevel.
    return new CameraZoomUpdate(CameraZoomUpdate.ZoomUpdateType.OUT);
  }

  /**
   * Factory method for CameraUpdate for creating zoom value for update.
   * @param zoom Zoom value.
   * @return CameraUpdate Update object created with provided parameters.
   */
  public static CameraUpdate zoomTo(float zoom)
  {
    // Absolute zoom level, clamped to the allowed range.
    return new CameraZoomUpdate(CameraZoomUpdate.ZoomUpdateType.TO, zoom);
  }
}
