/*
 * Changes the map's zoom in one of four ways: one step in, one step out, to an absolute level, or
 * by a relative amount, optionally around a screen point. update first writes the expected zoom
 * into the view's cached options, then posts a map event that runs doUpdate against the live map
 * once the map has a non-zero width and height. Every zoom passes through clampZoom on both paths.
 */
package com.nokia.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.here.android.mapping.MapAnimation;
import com.here.android.restricted.mapping.Map;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

/** CameraUpdate implementation of zoomIn/zoomOut/zoomTo/zoomBy  */
final class CameraZoomUpdate
      extends CameraUpdate
{
  /**
   * Step size in zoom levels for IN and OUT, e.g. a map at zoom 5 goes to 6 on IN, unless clamping
   * at the maximum keeps it lower.
   */
  private static final double IN_STEP = 1d;
  private static final double OUT_STEP = 1d;

  enum ZoomUpdateType
  {
    IN,
    OUT,
    TO,
    BY,
  }

  private ZoomUpdateType m_updateType = ZoomUpdateType.OUT;

  /**
   * Set only by the (value, focus) constructor; when null, BY zooms without a focus point.
   */
  private Point m_focus = null;

  private MapAnimation m_animation = MapAnimation.NONE;

  /**
   * TO uses this as an absolute level and BY as a delta; IN and OUT ignore it.
   */
  private float m_value = 0;

  /**
   * Ctor
   * @param updateType Zoom update type.
   */
  public CameraZoomUpdate(ZoomUpdateType updateType)
  {
    m_updateType = updateType;
  }

  /**
   * Ctor
   * @param updateType Zoom update type.
   * @param value Zoom value.
   */
  public CameraZoomUpdate(ZoomUpdateType updateType, float value)
  {
    this(updateType);
    m_value = value;
  }

  /**
   * Ctor
   * @param value Zoom amount.
   * @param focus Position around where to zoom to.
   */
  public CameraZoomUpdate(float value, Point focus)
  {
    this(ZoomUpdateType.BY, value);
    m_focus = focus;
  }

  @Override
  void update(final MapView mapView, 
              boolean    animate)
  {
    if (animate)
    {
      m_animation = MapAnimation.LINEAR;
    }
    else
    {
      m_animation = MapAnimation.NONE;
    }
    // The cache is written synchronously, so getMapOptions reports the new zoom before the posted
    // event has run.
    cacheChanges(mapView);
    // The event is held back until MapHasSizeCondition holds, so zooming is never applied to a map
    // that is not yet laid out.
    MapEventQueue.getInstance().post(new MapEvent(mapView.getMapViewInternalImpl())
   		{
			@Override
		    public void run(Object arg, Map map)
			{
				CameraZoomUpdate.this.doUpdate(arg, map);
			}
		}, new MapHasSizeCondition(mapView));
  }

  private void doUpdate(Object arg, 
                        Map map)
  {
	double zoomLevel = 0.0;
	
    switch (m_updateType)
    {
      case IN:
        // IN and OUT read the live map's zoom, not the cached one, so repeated calls step from
        // wherever the map actually is.
        zoomLevel = clampZoom(map.getZoomLevel() + IN_STEP);
        map.setZoomLevel(zoomLevel, m_animation);
        break;
      case OUT:
        zoomLevel = clampZoom(map.getZoomLevel() - OUT_STEP);
        map.setZoomLevel(zoomLevel, m_animation);

        break;
      case TO:
        zoomLevel = clampZoom(m_value);
        map.setZoomLevel(zoomLevel, m_animation);

        break;
      case BY:
        // Example: map at zoom 10 with m_value -3 gives clampZoom(7) = 7.
        zoomLevel = clampZoom(map.getZoomLevel() + m_value);
        if (m_focus == null)
        {
          map.setZoomLevel(zoomLevel, m_animation);
        }
        else
        {
          // The integer focus point is turned into PointF pixel coordinates for the focus-aware
          // setZoomLevel overload.
          PointF point = new PointF(m_focus.x, m_focus.y);
          map.setZoomLevel(zoomLevel, point, m_animation);
        }
        break;
      default:
        break;
    }
  }

  private void cacheChanges(MapView  mapView)
  {
    GoogleMapOptions mapOptions = mapView.getMapOptions();
    // The cached value starts from the options' camera zoom, so it can differ from the live map's
    // zoom that doUpdate uses.
    double newZoom = mapOptions.getCamera().zoom;
    switch (m_updateType)
    {
      case IN:
        newZoom = clampZoom(newZoom + IN_STEP);
        break;
      case OUT:
        newZoom = clampZoom(newZoom - OUT_STEP);
        break;
      case TO:
        newZoom = clampZoom(m_value);
        break;
      case BY:
        newZoom = clampZoom(m_value + newZoom);
        break;
      default:
        break;
    }
    // The camera is rebuilt from the cached one, keeping target, tilt and bearing and replacing
    // only the zoom.
    mapOptions.camera(CameraPosition.builder(mapOptions.getCamera()).zoom((float)newZoom).build());

    mapView.setMapOptions(mapOptions);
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

      if (m_mapView != null)
      {
        Map map = m_mapView.getMapImpl();
        if (map != null)
        {
          // Both dimensions must be non-zero; a map with zero width or height fails the test.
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
