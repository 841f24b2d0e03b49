package com.nokia.android.gms.maps;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapFactory;
import com.here.android.restricted.mapping.Map;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

/** CameraUpdate implementation of newCameraPosition */
final class CameraPositionUpdate
     extends CameraUpdate
{
  private CameraPosition m_camera;

  private MapAnimation m_animation = MapAnimation.NONE;

  /**
   * Ctor
   * @param camera CameraPosition to update.
   */
  CameraPositionUpdate(CameraPosition camera)
  {
    m_camera = camera;
  }

  /**
   * Stores the camera in the MapOptions and posts the change to the Map.
   * @param animate Toggles animation.
   */
  @Override
  void update(final MapView mapView, 
              boolean    animate)
  {
    if (animate)
    {
      m_animation = MapAnimation.BOW;
    }
    else
    {
      m_animation = MapAnimation.NONE;
    }
    // The whole camera, with its zoom clamped as the map takes it, is cached before the map changes.
    cacheChanges(mapView);
    // Queued without a size condition, unlike the other updates.
    MapEventQueue.getInstance().post(new MapEvent(mapView.getMapViewInternalImpl())
     {
       @Override
       public void run(Object arg,
                       Map map)
       {
         CameraPositionUpdate.this.doUpdate(map);
       }
     });
  }

  private void doUpdate(Map map)
  {
    // A null target fails only when the event runs, after the cached options already hold this
    // camera.
    if (m_camera.target == null)
    { 
      throw new NullPointerException("null camera target");
    }

    LatLng center = m_camera.target;
    GeoCoordinate gcoord = MapFactory.createGeoCoordinate(center.latitude, center.longitude);
    map.setCenter(gcoord, m_animation,
                  clampZoom(m_camera.zoom),
                  m_camera.bearing,
                  m_camera.tilt);
  }

  private void cacheChanges(MapView mapView)
  {
    GoogleMapOptions mapOptions = mapView.getMapOptions();
    mapOptions.camera(CameraPosition.builder(m_camera).zoom((float) clampZoom(m_camera.zoom)).build());
    mapView.setMapOptions(mapOptions);
  }
}
