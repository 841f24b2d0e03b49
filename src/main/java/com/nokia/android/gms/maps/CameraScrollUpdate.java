package com.nokia.android.gms.maps;

import android.graphics.PointF;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapAnimation;
import com.here.android.restricted.mapping.Map;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

/** CameraUpdate implementation of scrollBy */
final class CameraScrollUpdate
     extends CameraUpdate
{
  private float m_xPixel;
  private float m_yPixel;

  private MapAnimation m_animation = MapAnimation.NONE;

  /**
   * Ctor
   * @param xPixel Pixels to scroll screen in x direction.
   * @param yPixel Pixels to scroll screen in y direction.
   */
  public CameraScrollUpdate(float xPixel,
                      float yPixel)
  {
    m_xPixel = xPixel;
    m_yPixel = yPixel;
  }

  @Override
  void update(final MapView mapView, 
              boolean    animate)
  {
    if (animate)
    {
      // Scrolling animates linearly rather than along a bow.
      m_animation = MapAnimation.LINEAR;
    }
    else
    {
      m_animation = MapAnimation.NONE;
    }
    // Caches nothing, so the cached camera target does not follow a scroll.
    cacheChanges(mapView);
    MapEventQueue.getInstance().post(new MapEvent(mapView.getMapViewInternalImpl())
     {
       @Override
       public void run(Object arg,                        
                       Map map)
       {
         CameraScrollUpdate.this.doUpdate(arg, map);
       }
     });
  }

  private void doUpdate(Object arg,                        
                        Map map)
  {
    GeoCoordinate scrollGeoCoord = null;
    // Tilt is removed for the pixel conversions and restored afterwards.

    // Save old tilt
    float origTilt = map.getTilt();
    // Remove tilt
    map.setTilt(0);
    // Convert screen center pixels into a GeoCoordinate
    PointF centerPixel = map.geoToPixel(map.getCenter());
    // When the center has no pixel position, only the tilt is restored and the map stays put.
    if (centerPixel != null)
    {
      // Offsets are screen pixels added to the center: center (240, 400) with scroll (100, -50)
      // picks the point (340, 350).
      PointF point = new PointF(centerPixel.x + m_xPixel,
                                centerPixel.y + m_yPixel);
      scrollGeoCoord = map.pixelToGeo(point);
      // Restore tilt
      map.setTilt(origTilt);
      // If the point has no coordinate, only the tilt is restored and the map stays put.
      if (scrollGeoCoord != null)
      {
        // Move map center to new coordinates
        map.setCenter(scrollGeoCoord, m_animation);
      }
    }
    else
    {
      // Restore tilt
      map.setTilt(origTilt);
    }
  }

  private void cacheChanges(MapView mapView)
  {
    // Do nothing
  }
}
