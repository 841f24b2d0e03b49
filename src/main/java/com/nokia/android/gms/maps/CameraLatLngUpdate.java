package com.nokia.android.gms.maps;

import com.here.android.common.GeoCoordinate;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapFactory;
import com.here.android.restricted.mapping.Map;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.LatLngBounds;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

/** CameraUpdate implementation of newLatLng/Bounds/BoundsWithSize  */
final class CameraLatLngUpdate
    extends CameraUpdate
{
  /**
   * Sentinel for a value the caller did not give; fields keep it until a constructor overwrites
   * them.
   */
  private static final int NOT_DEFINED = -1;

  private LatLng m_latLng;
  private LatLngBounds m_latLngBounds;

  private MapAnimation m_animation = MapAnimation.NONE;
  /**
   * Stays -1 for the center-only forms; padding is read only when bounds are set.
   */
  private int m_padding = NOT_DEFINED;
  private int m_width = NOT_DEFINED;
  private int m_height = NOT_DEFINED;
  /**
   * Stays NOT_DEFINED unless the zoom constructor ran, which stores the clamped value instead.
   */
  private float m_zoom = NOT_DEFINED;

  /**
   * Ctor
   * @param latLng Center aimed position.
   */
  public CameraLatLngUpdate(LatLng latLng)
  {
    m_latLng = latLng;
  }

  /**
   * Ctor
   * @param latLngBounds Area to zoom.
   * @param padding Padding of boundingBox.
   */
  public CameraLatLngUpdate(LatLngBounds latLngBounds, int padding)
  {
    m_latLngBounds = latLngBounds;
    m_padding = padding;
  }

  /**
   * Ctor
   * @param latLng Center aimed position.
   * @param zoom Zoom value, clamped to the allowed zoom range.
   */
  public CameraLatLngUpdate(LatLng latLng,
                      float zoom)
  {
    this(latLng);
    // Clamped once here, so the cached camera and the map both receive the same in-range zoom.
    m_zoom = (float) clampZoom(zoom);
  }

  /**
   * Ctor
   * @param latLngBounds Area to zoom.
   * @param width Width of a rectangle boundingBox will be fitted into.
   * @param height Height of a rectangle boundingBox will be fitted into.
   * @param padding Padding of boundingBox.
   */
  public CameraLatLngUpdate(LatLngBounds latLngBounds,
                      int width,
                      int height,
                      int padding)
  {
    this(latLngBounds, padding);
    m_width = width;
    m_height = height;
  }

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
    // The options change before the event is queued, so getMapOptions already shows the new target
    // while the map has yet to move.
    cacheChanges(mapView);
    // Runs only once the map has a non-zero width and height, which the bounds fit needs to size
    // its rectangle.
    MapEventQueue.getInstance().post(new MapEvent(mapView.getMapViewInternalImpl()) {
      @Override
      public void run(Object arg, Map map) {
        CameraLatLngUpdate.this.doUpdate(arg, map, mapView);
      }
    }, new MapHasSizeCondition(mapView));
  }

  private void doUpdate(Object arg,
                        Map map, final MapView mapView)
  {
    if (m_latLngBounds == null)
    {
      // -1 goes in for zoom when none was given, and for bearing and tilt always.
      map.setCenter(MapFactory.createGeoCoordinate(m_latLng.latitude, m_latLng.longitude),
                    m_animation, m_zoom == NOT_DEFINED ? -1 : m_zoom, -1.0f, -1.0f);
    }
    else
    {
      LatLng northeast = m_latLngBounds.northeast;
      LatLng southwest = m_latLngBounds.southwest;
      // Top-left pairs the north latitude with the west longitude: bounds SW (10, 20), NE (30, 40)
      // give top-left (30, 20) and bottom-right (10, 40).
      GeoCoordinate topLeft = MapFactory.createGeoCoordinate(northeast.latitude, southwest.longitude);
      GeoCoordinate bottomRight = MapFactory.createGeoCoordinate(southwest.latitude, northeast.longitude);
      // First we need to get rid of all tilt
      map.setTilt(0, m_animation);
      // There is no dimensions specified so use the whole map
      if (m_width == NOT_DEFINED && m_height == NOT_DEFINED)
      {
        // Remove padding from mapsize
        int width = map.getWidth() - m_padding * 2;
        // Padding comes off both edges: a 480x800 map with padding 40 leaves 400x720.
        int height = map.getHeight() - m_padding * 2;
        map.zoomTo(MapFactory.createGeoBoundingBox(topLeft, bottomRight), 
                   width, height, m_animation, 0);
      }
      else
      {
        // Remove padding from dimensions
        map.zoomTo(MapFactory.createGeoBoundingBox(topLeft, bottomRight), 
                   (m_width - m_padding * 2), (m_height - m_padding * 2), m_animation, 0); 
      }
    }
  }

  /**
   * Only the center forms touch the cached camera; bounds updates leave it as it was.
   */
  private void cacheChanges(MapView mapView)
  {
    if (m_latLngBounds == null)
    {
      GoogleMapOptions mapOptions = mapView.getMapOptions();
      CameraPosition origCamera = mapOptions.getCamera();    
      // Without a given zoom the cached zoom is kept, so only the target changes.
      float zoom = m_zoom == NOT_DEFINED ? origCamera.zoom : m_zoom;
      CameraPosition newCamera = CameraPosition.builder(origCamera).target(m_latLng).zoom(zoom).build();
      mapOptions.camera(newCamera);
      mapView.setMapOptions(mapOptions);
    }
  }  

  /** Condition that holds once the map has a non-zero size. */
  private class MapHasSizeCondition implements MapEvent.Condition
  {
    private final MapView m_mapView;
    
    public MapHasSizeCondition(MapView mapView)
    {
      m_mapView = mapView;
    }

    @Override
    public boolean test()
    {
      boolean ret = false;

      // Stays false while the view or its map implementation is missing, so the event keeps
      // waiting.
      if (m_mapView != null)
      {
        Map map = m_mapView.getMapImpl();
        if (map != null)
        {
          if (map.getWidth() != 0 && map.getHeight() != 0)
          {
            ret = true;
          }
          else
          {
            ret = false;
          }
        }
      }

      return ret;
    }
  }
}
