/*
 * Wraps an underlying map engine view behind a listener-based map API. It creates markers,
 * circles, polygons, polylines, ground overlays and tile overlays on the internal map view, and
 * keeps them in lists so clear() can remove them together. Engine events such as taps, long
 * presses, pinches, rotation, tilt, marker drags and transform ends become calls on the registered
 * listeners. Traffic, indoor, building and my-location settings are kept in fields, pushed to the
 * engine when it exists, and otherwise applied in onInitializationComplete once the engine map
 * arrives. Camera updates run through CameraUpdate.update on the MapView, and at most one
 * CancelableCallback is pending at a time. Location comes either from the engine's positioning
 * manager or from a LocationSource; each fix is posted to the listener's Handler and fed to the
 * position indicator.
 */
package com.nokia.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPosition;
import com.here.android.common.LocationMethod;
import com.here.android.common.LocationStatus;
import com.here.android.common.PositionListener;
import com.here.android.common.PositioningManager;
import com.here.android.common.ViewObject;
import com.here.android.mapping.Map;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapEventListener;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapMarker;
import com.here.android.mapping.MapMarkerDragListener;
import com.here.android.mapping.MapObject;
import com.here.android.mapping.MapObjectType;
import com.here.android.mapping.MapState;
import com.here.android.mapping.PositionIndicator;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.Circle;
import com.nokia.android.gms.maps.model.CircleOptions;
import com.nokia.android.gms.maps.model.GroundOverlay;
import com.nokia.android.gms.maps.model.GroundOverlayOptions;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;
import com.nokia.android.gms.maps.model.Marker;
import com.nokia.android.gms.maps.model.MarkerOptions;
import com.nokia.android.gms.maps.model.Polygon;
import com.nokia.android.gms.maps.model.PolygonOptions;
import com.nokia.android.gms.maps.model.Polyline;
import com.nokia.android.gms.maps.model.PolylineOptions;
import com.nokia.android.gms.maps.model.RuntimeRemoteException;
import com.nokia.android.gms.maps.model.TileOverlay;
import com.nokia.android.gms.maps.model.TileOverlayOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleMap {

    /**
     * Circle wrapper that draws itself on construction; on removal it takes itself out of the
     * owning map's m_clearables, checking the weak reference because that map may already have
     * been collected.
     */
    private static class CircleImpl extends Circle implements ClearableMapObject {

        private WeakReference<GoogleMap> mMap;

        private CircleImpl(GoogleMap googleMap, CircleOptions options, com.here.android.mapping.MapView mapView) {
            m_mapView = mapView;
            m_options = options;
            mMap = new WeakReference<GoogleMap>(googleMap);
            addCircle();
        }

        @Override
        protected void removeCircle() {
            // Dropping the circle from m_clearables keeps a later clear() from collecting engine
            // objects for a circle that is already gone.
            super.removeCircle();
            if(mMap.get()!=null)
              mMap.get().m_clearables.remove(this);
        }

        @Override
        public void collectMapObjects(List<MapObject> list) {
            collectMapObjectsForClear(list);

        }
    }

    /**
     * Ground overlay wrapper that follows the same add-on-construct and unregister-on-remove
     * pattern as CircleImpl.
     */
    private static class GroundOverlayImpl extends GroundOverlay implements ClearableMapObject {

        private WeakReference<GoogleMap> mMap;

        private GroundOverlayImpl(GoogleMap googleMap, GroundOverlayOptions options, com.here.android.mapping.MapView mapView) {
            m_mapView = mapView;
            m_options = options;
            mMap = new WeakReference<GoogleMap>(googleMap);
            addOverlay();
        }

        @Override
        public void collectMapObjects(List<MapObject> list) {
            collectMapObjectsForClear(list);

        }

        @Override
        protected void removeGroundOverlay() {
            super.removeGroundOverlay();

            if(mMap.get()!=null)
                mMap.get().m_clearables.remove(this);

        }

    }

    /**
     * Called from onMapTransformEnd with a position built from the final map state, and from
     * onTilt with the result of getCameraPosition().
     */
    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);

    }

    /**
     * Called when a selected engine object matches a marker only through its info bubble hash
     * rather than the marker's own hash.
     */
    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);

    }

    /**
     * Receives the geo point under a single tap; it is not called when the pixel cannot be
     * converted to a coordinate.
     */
    public interface OnMapClickListener {

        void onMapClick(LatLng point);

    }

    /**
     * While this listener is set, onLongPressed reports the press as handled, even when the pixel
     * gives no coordinate.
     */
    public interface OnMapLongClickListener {

        void onMapLongClick(LatLng point);

    }

    /**
     * Returning true suppresses the default reaction; on false the marker shows its info window
     * and the map centers on it with a BOW animation.
     */
    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);

    }

    /**
     * Each callback runs after the wrapper's position has been synced from the dragged engine
     * marker's coordinate.
     */
    public interface OnMarkerDragListener {

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);

    }

    /**
     * The returned value is passed back by handleOnMyLocationButtonClick, which returns false when
     * no listener is set.
     */
    public interface OnMyLocationButtonClickListener {

        boolean onMyLocationButtonClick();

    }

    /**
     * Runs on the Handler created when the listener was registered, so it runs on the Looper of
     * the thread that called setOnMyLocationChangeListener.
     */
    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);

    }

    /**
     * Fires at most once per registration, because callOnMapLoadedCallback clears the field after
     * calling it.
     */
    public interface OnMapLoadedCallback{
        void onMapLoaded();
    }

    /**
     * Only one callback is pending at a time; onFinish fires when a transform ends, and onCancel
     * fires on a new camera request, stopAnimation or a user gesture.
     */
    public interface CancelableCallback {

        void onCancel();

        void onFinish();

    }

    /**
     * Implemented by the shape wrappers and MarkerImpl so clear() can gather their engine objects
     * into one list.
     */
    interface ClearableMapObject {

        void collectMapObjects(List<MapObject>list);
    }

    /**
     * Reached through InfoBubbleAdapterImpl; returning null from either method gives the engine no
     * custom view.
     */
    public interface InfoWindowAdapter {

        View getInfoContents(Marker marker);

        View getInfoWindow(Marker marker);

    }

    /**
     * snapshot() passes null to this callback when there is no map view.
     */
    public interface SnapshotReadyCallback {

        void onSnapshotReady(Bitmap bitmap);

    }

    /**
     * Marker wrapper that holds a strong reference to its GoogleMap; its removal goes through
     * removeMarker, which also clears the selection.
     */
    private static class MarkerImpl extends Marker implements ClearableMapObject{

        private MarkerImpl(MarkerOptions options, com.here.android.mapping.MapView mapView,GoogleMap googleMap){
            m_mapView = mapView;
            m_options = options;
            mGoogleMap = googleMap;
            addMarker();
        }

        public MapMarker getMarker(){
            return m_mapMarker;
        }

        public int getInfoHash(){
            // Returns 0 when there is no proxy marker; findMarkerByHash compares tapped objects
            // against this value to detect taps on the info bubble.
            return m_mapProxyMarker!=null ? m_mapProxyMarker.getInfoBubbleHashCode() : 0;
        }

        public int getProxyHash(){
            // Used by getMarker(MapMarker) so info bubble requests for the proxy marker resolve to
            // this wrapper.
            return m_mapProxyMarker!=null ? m_mapProxyMarker.hashCode() : 0;
        }

        @Override
        protected void doRemoveMarker() {
            // After the base class removes the marker, the map drops it from m_markerList and
            // forgets it as the selected marker.
            super.doRemoveMarker();
            mGoogleMap.removeMarker(this);
        }

        @Override
        public void collectMapObjects(List<MapObject> list) {
            collectMapObjectsForClear(list);
        }
    }

    /**
     * Polygon wrapper; unregisters itself from m_clearables when removed, as CircleImpl does.
     */
    private class PolygonImpl extends Polygon implements ClearableMapObject {

        private WeakReference<GoogleMap> mMap;

        PolygonImpl(GoogleMap googleMap, PolygonOptions options, com.here.android.mapping.MapView mapView) {
            m_mapView = mapView;
            m_options = options;
            mMap = new WeakReference<GoogleMap>(googleMap);
            addPolygon();
        }

        @Override
        public void collectMapObjects(List<MapObject> list) {
            collectMapObjectsForClear(list);
        }

        @Override
        protected void removePolygon() {
            super.removePolygon();

            if(mMap.get()!=null)
                mMap.get().m_clearables.remove(this);
        }

    }

    /**
     * Polyline wrapper; unregisters itself from m_clearables when removed, as CircleImpl does.
     */
    private class PolylineImpl extends Polyline implements ClearableMapObject {

        private WeakReference<GoogleMap> mMap;

        PolylineImpl(GoogleMap googleMap, PolylineOptions options, com.here.android.mapping.MapView mapView) {
            m_mapView = mapView;
            m_options = options;
            mMap = new WeakReference<GoogleMap>(googleMap);
            addPolyline();
        }

        @Override
        public void collectMapObjects(List<MapObject> list) {
            collectMapObjectsForClear(list);
        }

        @Override
        protected void removePolyline() {
            super.removePolyline();

            if(mMap.get()!=null)
                mMap.get().m_clearables.remove(this);
        }
   }

    /**
     * Tile overlays live in m_tileOverlays instead of m_clearables; clear() removes them one by
     * one through their own remove().
     */
    public class TileOverlayImpl extends TileOverlay {

        private WeakReference<GoogleMap> mMap;

        TileOverlayImpl(GoogleMap googleMap, TileOverlayOptions options, com.here.android.mapping.MapView mapView) {
            m_mapView = mapView;
            m_option = options;
            mMap = new WeakReference<GoogleMap>(googleMap);
            addTileOverlay();
        }

        @Override
        protected void removeTileOverlay() {
            super.removeTileOverlay();

            if(mMap.get()!=null)
                mMap.get().m_tileOverlays.remove(this);
        }

    }


    /**
     * Map type values are handed to MapView.setMapType and read back through getMapType.
     */
    public final static int MAP_TYPE_NONE = 0;

    public final static int MAP_TYPE_NORMAL = 1;

    public final static int MAP_TYPE_SATELLITE = 2;

    public final static int MAP_TYPE_TERRAIN = 3;

    public final static int MAP_TYPE_HYBRID = 4;

    /**
     * These defaults seed the setting fields below, and onInitializationComplete pushes any value
     * that differs from the engine's state.
     */
    private static final boolean INDOOR_MAP_ENABLED_DEFAULT_VALUE = true;

    private static final boolean TRAFFIC_ENABLED_DEFAULT_VALUE = false;

    static final boolean MY_LOCATION_ENABLED_DEFAULT_VALUE = false;

    private static final boolean BUILDINGS_ENABLED_DEFAULT_VALUE = true;


    private boolean m_indoorEnabled = INDOOR_MAP_ENABLED_DEFAULT_VALUE;

    private boolean m_trafficEnabled = TRAFFIC_ENABLED_DEFAULT_VALUE;

    private boolean m_myLocationEnabled = MY_LOCATION_ENABLED_DEFAULT_VALUE;

    private boolean m_buildingsEnabled = BUILDINGS_ENABLED_DEFAULT_VALUE;

    //variable storing the state of the myLocation param at construction,
    //when it's invoked before the map engine is get running.
    private Boolean m_setMyLocationEnabled = null;

    /**
     * Non-null only while an InfoWindowAdapter is set; it is the object the engine asks for bubble
     * views.
     */
    private InfoBubbleAdapterImpl m_infoBubbleAdapter;

    private InfoWindowAdapter m_infoWindowAdapter;

    private OnCameraChangeListener m_onCameraChangeListener;

    private OnInfoWindowClickListener m_onInfoWindowClickListener;

    private OnMapClickListener m_onMapClickListener;

    private OnMapLongClickListener m_onMapLongClickListener;

    private OnMarkerClickListener m_onMarkerClickListener;

    private OnMarkerDragListener m_OnMarkerDragListener;

    private OnMapLoadedCallback m_onMapLoadedCallback;

    private OnMyLocationButtonClickListener m_onMyLocationButtonClickListener;

    private UiSettings m_uiSettings = null;

    /**
     * Maps each listener to the Handler it is notified on; setOnMyLocationChangeListener clears
     * the map first, so it holds at most one entry.
     */
    private final HashMap<OnMyLocationChangeListener, Handler> m_OnMyLocationChangeListeners =
            new HashMap<OnMyLocationChangeListener, Handler>();

    /**
     * Registered with the positioning manager only when no LocationSource is set; it turns each
     * engine position update into an android Location.
     */
    private PositionListener m_PositioningListener = new PositionListener() {

        @Override
        public void onPositionFixChanged(LocationMethod method, LocationStatus status) {
            //not needed
        }

        @Override
        public void onPositionUpdated(LocationMethod method, GeoPosition geoPos) {
            onMyLocationChanged(getMyLocation(geoPos, method));
        }

    };

    private LocationSource m_locationSource;

    /**
     * adjustMinZoomLevel compares the view's width plus height in dp against the two thresholds
     * below to choose among these three minimum zoom levels.
     */
    private static final float LARGE_MAP_SIZE_MIN_ZOOM_LEVEL = 4.0f;

    private static final float MEDIUM_MAP_SIZE_MIN_ZOOM_LEVEL = 3.0f;

    private static final float SMALL_MAP_SIZE_MIN_ZOOM_LEVEL = 2.0f;

    private static final float LARGE_MAP_SIZE_THRESHOLD_DP = 1793.0f;

    private static final float MEDIUM_MAP_SIZE_THRESHOLD_DP = 769.0f;


    static final float MAX_ZOOM_LEVEL = 21.0f;

    /**
     * Static, so every GoogleMap instance shares it, and the most recent adjustMinZoomLevel call
     * sets the value for all of them.
     */
    static float sMinZoomLevel = SMALL_MAP_SIZE_MIN_ZOOM_LEVEL;


    /**
     * Set once by setApplicationContext; later calls do not replace it.
     */
    private static Context s_context = null;

    /**
     * Used by the overloads without an explicit duration; a value of 1 passes the duration > 0
     * check in animateCamera.
     */
    private static final int DEFAULT_ANIM_DURATION = 1;



    /**
     * Stays null until onInitializationComplete, which is why the setters check it before touching
     * the engine.
     */
    private com.here.android.restricted.mapping.Map m_internalMap;

    private MapView m_mapView;


    /**
     * Markers are kept apart from m_clearables because hash lookups and drag matching scan only
     * this list.
     */
    private List<MarkerImpl> m_markerList = new ArrayList<MarkerImpl>();

    /**
     * Holds the last fix delivered by onMyLocationChanged; getMyLocation returns it only while a
     * LocationSource is set.
     */
    private Location m_lastLocation;

    private List<ClearableMapObject> m_clearables = new ArrayList<ClearableMapObject>();

    private List<TileOverlayImpl> m_tileOverlays = new ArrayList<TileOverlayImpl>();

    /**
     * Set from the internal map only while a LocationSource is active, and fed each location in
     * onMyLocationChanged.
     */
    private PositionIndicator m_positionIndicator;

    /**
     * Last known camera; getCameraPosition refreshes it and returns it unchanged when neither the
     * map nor the options can supply a newer one.
     */
    private CameraPosition m_cameraPosition;

    /**
     * When a transform ends, the pending callback finishes first and camera listeners are told
     * second, so a callback never fires after a newer request replaces it.
     */
    private Map.MapTransformListener m_mapTransformListener = new Map.MapTransformListener() {

      @Override
      public void onMapTransformEnd(MapState mapState) {
          notifyCancelableCallback(false);
          notifyOnCameraChanged(mapState);

      }

      @Override
      public void onMapTransformStart() {
      }

    };

    /**
     * Turns engine gestures and selections into listener calls; the gesture handlers cancel any
     * pending camera callback because the user has taken over the camera.
     */
    private MapEventListener m_mapEventListener = new MapEventListener() {

      @Override
      public void onMapAnimatingEnd() {
      }

      @Override
      public void onMapAnimatingStart() {
      }

      // Walks the selected objects in order, skipping non-user objects and non-markers, and stops
      // at the first one that matches a known marker.
      @Override
      public boolean onMapObjectsSelected(List<ViewObject> objects) {
        boolean ret = false;

        for (ViewObject viewObject : objects)
        {
          if (viewObject.getBaseType() != ViewObject.ViewObjectType.USER_OBJECT){


              continue;
          }



          MapObject mapObject = (MapObject) viewObject;

          if (mapObject.getType() != MapObjectType.MARKER){
              continue;
          }

          MapMarker returnedMapMarker = (MapMarker) mapObject;

          // The lookup matches on either the marker's hash or its info bubble hash, so one call
          // covers taps on both.
          MarkerImpl marker = findMarkerByHash(returnedMapMarker.hashCode());
          if (marker != null)
          {
            MapMarker mapMarker = marker.getMarker();

            // Hiding the previously selected marker's window keeps at most one info window open
            // across selections.
            if (selectedMarker !=null && selectedMarker != marker && selectedMarker.isInfoWindowShown()){
                selectedMarker.hideInfoWindow();
            }
            selectedMarker = marker;

            // An equal hash means the marker itself was tapped; otherwise the match came through
            // the info bubble hash.
            if (mapMarker.hashCode() == returnedMapMarker.hashCode())
            {
           // It is a tap on the marker

              boolean onMarkerClickFlag = false;
              if (m_onMarkerClickListener!=null){
                  onMarkerClickFlag = m_onMarkerClickListener.onMarkerClick(marker);
             }

              // With no click listener, or a listener that returns false, the default behavior
              // applies: show the info window and center on the marker.
              if ( onMarkerClickFlag  == false ){
                    marker.showInfoWindow();
                    m_internalMap.setCenter(mapMarker.getCoordinate(), MapAnimation.BOW);
              }

              ret = true;
            }
            else
            {
            //It is a tap on the info bubble
              if (m_onInfoWindowClickListener!=null){
                  m_onInfoWindowClickListener.onInfoWindowClick(marker);
              }
              ret = true;
            }
          }
          // Once one object has been handled, the remaining selected objects are ignored.
          if (ret)
          {
            break;
          }
        }
        return ret;
      }

      @Override
      public void onMapMoveEnd(GeoCoordinate center) {
      }

      @Override
      public void onMapMoveStart() {
        notifyCancelableCallback(true);

      }

      @Override
      public void onMapSchemeSet() {
      }

        // Casting to int truncates the fractional pixel part, so a touch at x 10.7 is converted as
        // x 10.
        private LatLng pixelToLatLng(PointF pointF) {

            Point point = new Point((int)pointF.x, (int)pointF.y);

            Projection projection = new Projection(m_mapView.getMapViewInternalImpl());

            return projection.fromScreenLocation(point);

        }

      @Override
      public boolean onTap(PointF touchPoint) {
          // Listener fields are assigned under this same lock in their setters, so the read and
          // the call happen together.
          synchronized (GoogleMap.this)
          {
            if (m_onMapClickListener!=null){

                LatLng point = pixelToLatLng(touchPoint);

                if (point!=null)
                     m_onMapClickListener.onMapClick(point);
            }
          }

          // Any plain tap on the map closes the open info window and clears the selection, after
          // the click listener has run.
          if (selectedMarker !=null && selectedMarker.isInfoWindowShown()){
              selectedMarker.hideInfoWindow();
          }
          selectedMarker = null;

          return true;
      }

      @Override
      public boolean onLongPressed(PointF touchPoint) {
          synchronized (GoogleMap.this)
          {
              boolean ret=false;

              if (m_onMapLongClickListener != null){
                  LatLng point = pixelToLatLng(touchPoint);

                  if (point != null)
                  m_onMapLongClickListener.onMapLongClick(point);
                  ret = true;
              }

              return ret;
          }
      }

      // Cancels any pending callback, then animates a zoom of one level around the tapped pixel;
      // returning true keeps the engine from running its own double-tap zoom.
      @Override
      public boolean onDoubleTap(PointF touchPoint) {
          notifyCancelableCallback(true);

          Point p = new Point((int)touchPoint.x, (int)touchPoint.y);
          animateCamera(CameraUpdateFactory.zoomBy( 1.0f, p));
          return true;
      }

      @Override
      public boolean onTwoFingerTap(PointF touchPoint) {
        //ignore
          return false;
      }

      // Only zooming out is limited; returning true consumes the gesture and returning false lets
      // the engine apply it.
      @Override
      public boolean onPinchZoom (float scaleFactor, PointF center)
      {
          notifyCancelableCallback(true);

          // Example: at zoom 5 with scale factor 0.8, scale is -0.2, fiddle is -0.05, and the
          // projected zoom is 0.75 × 5 = 3.75; with a minimum of 4, the zoom is set to 4 and the
          // gesture is consumed.
          if (scaleFactor < 1)
          {
              double zoomLevel = getInternalMap().getZoomLevel();
              if (zoomLevel > sMinZoomLevel)
              {
                double scale = scaleFactor - 1;
                double fiddle = scale / 4;

                double projectedZoomLevel = (scaleFactor + fiddle) * zoomLevel;

                if (projectedZoomLevel <= sMinZoomLevel)
                {
                    getInternalMap().setZoomLevel(sMinZoomLevel);
                    return true;
                }
                return false;
              }
              // Already at or below the minimum, so a further zoom-out is swallowed.
              return true;
          }

          return false;
      }

      // The pending callback is cancelled, and returning false lets the engine rotate the map.
      @Override
      public boolean onRotate(float rotateAngle) {
          notifyCancelableCallback(true);
          return false;
      }

      // Passing null makes camera listeners receive getCameraPosition() rather than a position
      // built from a map state.
      @Override
      public boolean onTilt(float tiltAngle) {
          notifyCancelableCallback(true);
          notifyOnCameraChanged(null);
          return false;
      }

      @Override
      public void onLongPressReleased() {
            //ignore this
      }
    };

    /**
     * Each of the three callbacks finds the wrapper whose engine marker equals the dragged one,
     * copies its coordinate into the wrapper's LatLng, then forwards the event.
     */
    private MapMarkerDragListener m_dragListener = new MapMarkerDragListener() {

        @Override
        public void onMarkerDrag(MapMarker draggedMarker) {

            if (draggedMarker != null){
                for (MarkerImpl iter : m_markerList){
                    if (iter != null){
                        MapMarker mapMarker = iter.getMarker();
                        if (mapMarker != null) {
                            if (mapMarker.equals(draggedMarker)){
                                 iter.setPosition(new LatLng(draggedMarker.getCoordinate().getLatitude(), draggedMarker.getCoordinate().getLongitude()));
                                 if (m_OnMarkerDragListener!=null)
                                     m_OnMarkerDragListener.onMarkerDrag(iter);
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void onMarkerDragEnd(MapMarker draggedMarker) {
            if (draggedMarker != null){
                for (MarkerImpl iter : m_markerList){
                    if (iter != null){
                        MapMarker mapMarker = iter.getMarker();
                        if (mapMarker != null) {
                            if (mapMarker.equals(draggedMarker)){
                                 iter.setPosition(new LatLng(draggedMarker.getCoordinate().getLatitude(), draggedMarker.getCoordinate().getLongitude()));
                                 if (m_OnMarkerDragListener!=null)
                                     m_OnMarkerDragListener.onMarkerDragEnd(iter);
                            }
                        }
                    }
                }
            }


        }

        @Override
        public void onMarkerDragStart(MapMarker draggedMarker) {
            if (draggedMarker != null){
                for (MarkerImpl iter : m_markerList){
                    if (iter != null){
                        MapMarker mapMarker = iter.getMarker();
                        if (mapMarker != null) {
                            if (mapMarker.equals(draggedMarker)){
                                 iter.setPosition(new LatLng(draggedMarker.getCoordinate().getLatitude(), draggedMarker.getCoordinate().getLongitude()));
                                 if (m_OnMarkerDragListener!=null)
                                     m_OnMarkerDragListener.onMarkerDragStart(iter);
                            }
                        }
                    }
                }
            }
        }
    };


    private MarkerImpl selectedMarker;

    private CancelableCallback m_cancelableCallback;


    /**
     * Registering for events happens here; engine-dependent setup waits for
     * onInitializationComplete.
     */
    GoogleMap(MapView mapView) {
        setMapView(mapView);
    }

    /**
     * Linear scan that returns the first marker whose engine hash or info bubble hash equals the
     * given hash, or null when none does.
     */
    MarkerImpl findMarkerByHash(int hash) {
      MarkerImpl ret = null;
      for (MarkerImpl marker : m_markerList) {
        if ((marker.getMarker()).hashCode() == hash || (marker.getInfoHash()) == hash){
          ret = marker;
          break;
        }
      }
      return ret;
    }

    /**
     * Called when a marker goes away, so that taps do not act on a removed marker.
     */
    void clearSelected(Marker marker) {
        if ( marker == selectedMarker){
            selectedMarker = null;
        }
    }

    /**
     * Detaches the event and drag listeners from the old view and clears the selection before
     * attaching to the new one; passing null only detaches.
     */
    void setMapView(MapView mapView){

        if (m_mapView!=null) {

            selectedMarker = null;
            m_mapView.removeMapEventListener(m_mapEventListener);
            m_mapView.setMapMarkerDragListener(null);
        }
        m_mapView=mapView;

        if (m_mapView!=null){
            m_mapView.addMapEventListener(m_mapEventListener);
            setDragEventListener(true);
        }
    }

    /**
     * Detaches the view listeners, then the transform listener, before the object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        setMapView(null);
        getInternalMap().removeMapTransformListener(m_mapTransformListener);
        super.finalize();
    }

    com.here.android.restricted.mapping.Map getInternalMap() {
        return m_internalMap;
    }

    private GoogleMapOptions getMapOptions() {
        return m_mapView.getMapOptions();
    }

    /**
     * Order matters: the engine map is stored first, since the setters called later check
     * m_internalMap; the camera then comes from the options, or from the live map when the options
     * give none.
     */
    void onInitializationComplete(com.here.android.restricted.mapping.Map map) {

        m_internalMap=map;

        if (getMapOptions()!=null){
            m_cameraPosition = getMapOptions().getCamera();
            if (m_cameraPosition == null){
                m_cameraPosition = getCameraPosition();
            }
        }

        synchronized (this) {
            // Replays a my-location request that arrived before the engine was ready, clearing the
            // field first so the replay takes the normal path.
            if (m_setMyLocationEnabled != null) {
                boolean enabled = m_setMyLocationEnabled.booleanValue();
                m_setMyLocationEnabled = null;
                setMyLocationEnabled(enabled);
            }
            // Only settings that differ from the engine's current state are pushed.
            if ( m_trafficEnabled != m_internalMap.isTrafficInfoVisible()){
                    m_internalMap.setTrafficInfoVisible(m_trafficEnabled);
            }
            if (m_indoorEnabled != m_internalMap.isVenueMapTilesVisible() ){
                    m_mapView.setVenueState(m_indoorEnabled);
            }
            if (m_buildingsEnabled != m_internalMap.isLandmarksVisible()){
                    m_internalMap.setLandmarksVisible(m_buildingsEnabled);
                    m_internalMap.setExtrudedBuildingsVisible(m_buildingsEnabled);
            }
        }

        // After the replay, the my-location layer and button are set to match the stored flags.
        m_mapView.myLocationLayerEnabled(isMyLocationEnabled());
        m_mapView.myLocationButtonEnabled(getUiSettings().isMyLocationButtonEnabled());

        m_internalMap.addMapTransformListener(m_mapTransformListener);

    }

    /**
     * Synchronized on the class, because sMinZoomLevel is shared by every instance.
     */
    private static synchronized void setMinZoomLevel (float minVal) {
        sMinZoomLevel = minVal;
    }

    /**
     * Example: a 1080×1920 px view at density 3 is 360 + 640 = 1000 dp, which falls between 769
     * and 1793, so the minimum zoom becomes 3.
     */
    void adjustMinZoomLevel(int width, int height) {
          float  density = m_mapView.getResources().getDisplayMetrics().density;

          float w = (float)width / density;
          float h = (float)height / density;

          float widthHeightSum = w + h;
          if (widthHeightSum >= LARGE_MAP_SIZE_THRESHOLD_DP)
          {
            setMinZoomLevel(LARGE_MAP_SIZE_MIN_ZOOM_LEVEL);
          }
          else if (widthHeightSum >= MEDIUM_MAP_SIZE_THRESHOLD_DP)
          {
            setMinZoomLevel(MEDIUM_MAP_SIZE_MIN_ZOOM_LEVEL);
          }
          else
          {
            // The sum is less than MEDIUM_MAP_SIZE_THRESHOLD_DP (769)
            setMinZoomLevel(SMALL_MAP_SIZE_MIN_ZOOM_LEVEL);
          }

          // The check is posted to the map event queue; if the current zoom is below the new
          // minimum, the camera moves up to it without animation.
          MapEventQueue.getInstance().post(new MapEvent(m_mapView.getMapViewInternalImpl()) {
                    @Override
                public void run(Object o, com.here.android.restricted.mapping.Map map) {

                    CameraPosition currentPos = getCameraPosition();

                    if (currentPos.zoom < sMinZoomLevel) {
                        CameraPosition newCameraPosition = CameraPosition.builder(currentPos).zoom(sMinZoomLevel).build();
                        moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
                    }

                }
            });

    }

    /**
     * Like the other add methods, it builds the wrapper on the internal view and records it under
     * this object's lock, so clear() sees a consistent list.
     */
    public final Circle addCircle(CircleOptions options) {
        synchronized (this) {

            CircleImpl circleImpl = new CircleImpl(this,options, m_mapView.getMapViewInternalImpl());
            m_clearables.add(circleImpl);
            return circleImpl;
        }
    }

    /**
     * A ground overlay needs an image and a location or bounds; otherwise IllegalArgumentException
     * is thrown.
     */
    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        if (options.getImage() == null
                || (options.getLocation() == null && options.getBounds() == null)) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {

            GroundOverlayImpl groundOverlayImpl = new  GroundOverlayImpl(this,options, m_mapView.getMapViewInternalImpl());
            m_clearables.add(groundOverlayImpl);
            return groundOverlayImpl;
        }
    }

    /**
     * Markers go into m_markerList, which serves the lookups by hash and the drag matching.
     */
    public final Marker addMarker(MarkerOptions options) {
        synchronized (this) {
            MarkerImpl marker = new MarkerImpl(options,m_mapView.getMapViewInternalImpl(), this);
            m_markerList.add(marker);
            return marker;
        }
    }

    /**
     * Called from MarkerImpl.doRemoveMarker; clears the selection if this marker was selected,
     * then forgets it.
     */
    void removeMarker(Marker m)
    {
        clearSelected(m);
        m_markerList.remove(m);
    }

    public final Polygon addPolygon(PolygonOptions options) {
        synchronized (this) {
            PolygonImpl polygon = new PolygonImpl(this, options, m_mapView.getMapViewInternalImpl());
            m_clearables.add(polygon);
            return polygon;
        }
    }

    public final Polyline addPolyline(PolylineOptions options) {
        synchronized (this) {
            PolylineImpl polyline = new PolylineImpl(this, options, m_mapView.getMapViewInternalImpl());
            m_clearables.add(polyline);
            return polyline;
        }
    }

    /**
     * An overlay without a tile provider is rejected with IllegalArgumentException.
     */
    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() != null) {
            synchronized (this) {
                TileOverlayImpl tileOverlay = new TileOverlayImpl(this, options, m_mapView.getMapViewInternalImpl());
                m_tileOverlays.add(tileOverlay);
                return tileOverlay;
            }
        }
        throw new IllegalArgumentException();
    }

  /**
   * Duration must be positive; any earlier pending callback receives onCancel before the new one
   * is stored, and a null callback leaves none pending.
   */
  public final void animateCamera(CameraUpdate update, int duration, CancelableCallback callback) {
    if (duration <= 0) {
      throw new IllegalArgumentException();
    }
    notifyCancelableCallback(true);
    setCancelableCallback(callback);
    update.update(m_mapView, true);
  }

  public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
    animateCamera(update, DEFAULT_ANIM_DURATION, callback);
  }

  public final void animateCamera(CameraUpdate update) {
    animateCamera(update, null);
  }

  /**
   * A null argument leaves the field as it is, which right after a cancel means no callback is
   * pending.
   */
  private void setCancelableCallback(CancelableCallback callback) {
    if (callback != null) {
      m_cancelableCallback = callback;
    }
  }

  /**
   * Fires the pending callback at most once and then clears it, so a later transform end or
   * gesture does not call it again.
   */
  private void notifyCancelableCallback(boolean isCancel) {
    if (m_cancelableCallback != null) {
      if (isCancel) {
        m_cancelableCallback.onCancel();
      } else {
        m_cancelableCallback.onFinish();
      }
      m_cancelableCallback = null;
    }

  }

    /**
     * Collects the engine objects of all markers and shapes into one list, removes tile overlays
     * one by one, removes the collected objects in one call if the map exists, then empties every
     * list.
     */
    public final void  clear() {

        synchronized (this) {
            ArrayList<MapObject> mapObjects = new ArrayList<MapObject>();

            for (MarkerImpl m : m_markerList) {
                m.collectMapObjects(mapObjects);
            }

            for (ClearableMapObject m : m_clearables) {
                m.collectMapObjects(mapObjects);
            }

            // Iterates over a copy, so the list may change while overlays are removed.
            for (TileOverlayImpl t : new ArrayList<TileOverlayImpl>(m_tileOverlays)) {
                t.remove();
            }

            selectedMarker = null;

            if (m_internalMap != null){
                m_internalMap.removeMapObjects(mapObjects);
            }

            m_markerList.clear();
            m_clearables.clear();
            m_tileOverlays.clear();

        }
    }

    /**
     * Reads the live map state only when the map exists and has a positive width and height;
     * otherwise it falls back to the options' camera, and then to the cached value.
     */
    public final CameraPosition getCameraPosition() {
        if (getInternalMap()!=null && (getInternalMap().getWidth() > 0) && (getInternalMap().getHeight() > 0)){

            m_cameraPosition = createCameraPositionFromMapState(getInternalMap().getMapState());
        } else if ( getMapOptions() != null){
            m_cameraPosition = getMapOptions().getCamera();
        }
        return m_cameraPosition;
    }

    public final int getMapType() {
        return m_mapView.getMapType();
    }

    /**
     * Falls back to MAX_ZOOM_LEVEL (21) until the engine map exists.
     */
    public final float getMaxZoomLevel() {
        return ((getInternalMap()!=null) ? (float)getInternalMap().getMaxZoomLevel() : MAX_ZOOM_LEVEL);
    }

    public final float getMinZoomLevel() {
        return sMinZoomLevel;
    }

    /**
     * Methods other than GPS and NETWORK keep the default provider string.
     */
    private Location getMyLocation(GeoPosition geoPos, LocationMethod method) {

        String providerString = "";
        switch(method) {
            case GPS: providerString= LocationManager.GPS_PROVIDER; break;
            case NETWORK: providerString= LocationManager.NETWORK_PROVIDER;break;
        }

        Location loc = new Location( providerString);

        GeoCoordinate geoCoord = geoPos.getCoordinate();
        loc.setLatitude(geoCoord.getLatitude());
        loc.setLongitude(geoCoord.getLongitude());
        loc.setAltitude(geoCoord.getAltitude());

        // 1.073741824E9 marks an undefined heading, speed or accuracy
        float heading = (float)geoPos.getHeading();
        if (heading != 1.0737418E9f) {
            loc.setBearing(heading);
        }

        float speed = (float)geoPos.getSpeed();
        if (speed != 1.0737418E9f) {
            loc.setSpeed(speed);
        }

        // Accuracy is the mean of the two axes; for example, latitude accuracy 10 and longitude
        // accuracy 20 give 15.
        double latAcc = geoPos.getLatitudeAccuracy();
        double lngAcc = geoPos.getLongitudeAccuracy();
        if ((latAcc != 1.073741824E9)
                && (lngAcc != 1.073741824E9)) {
           float accuracy = (float)(latAcc + lngAcc) / 2.0f;
           loc.setAccuracy(accuracy);
        }
        return loc;
    }

    /**
     * With a LocationSource set, returns the last pushed fix; otherwise it asks the positioning
     * manager, and returns null when there is no engine or the position is not valid.
     */
    public final Location getMyLocation() {

        if (m_locationSource!=null) {
            return m_lastLocation;
        } else {
            GeoPosition geoPos = null;
            PositioningManager posManager = null;
            if (MapFactory.getMapEngine() != null){
                posManager = MapFactory.getPositioningManager();
                geoPos = posManager.getPosition();
            }
            return ((geoPos != null) && geoPos.isValid()) ?
                    getMyLocation(geoPos, posManager.getLocationMethod()) : null;
        }
    }

    /**
     * The padding is applied at once, and the layout request is posted to the view's queue so it
     * runs on the UI thread after this call returns.
     */
    public final void setPadding(int left, int top, int right, int bottom) {

        m_mapView.setMapPadding(left, top, right, bottom);
        m_mapView.post( new Runnable() {
            @Override
            public void run() {
                if (m_mapView!=null)
                    m_mapView.requestLayout();
            }
        });
    }

    public final Projection getProjection() {
        return new Projection(m_mapView.getMapViewInternalImpl());
    }

    /**
     * Created lazily under the lock, so every caller gets the same instance.
     */
    public final UiSettings getUiSettings() {
        synchronized (this) {
            if (m_uiSettings == null) {
                m_uiSettings = new UiSettings(m_mapView);
            }
            return m_uiSettings;
        }
    }

    /**
     * Landmarks and extruded buildings are always switched together by this one flag.
     */
    public final void setBuildingsEnabled(boolean enabled) {
        synchronized (this) {
            if (m_buildingsEnabled != enabled) {
                m_buildingsEnabled = enabled;
                if (m_internalMap != null){
                    m_internalMap.setLandmarksVisible(m_buildingsEnabled);
                    m_internalMap.setExtrudedBuildingsVisible(m_buildingsEnabled);
                }
            }
            return;
        }
    }

    public final boolean isIndoorEnabled() {
        return m_indoorEnabled;
    }

    public final boolean isMyLocationEnabled() {
        return m_myLocationEnabled;
    }

    public final boolean isTrafficEnabled() {
        return m_trafficEnabled;
    }

    public final boolean isBuildingsEnabled() {
        return m_buildingsEnabled;
    }

    /**
     * Cancels any pending animation callback, then applies the update without animation (false),
     * whereas animateCamera passes true.
     */
    public final void moveCamera(CameraUpdate update) {
        notifyCancelableCallback(true);
        update.update(m_mapView, false);
    }




    /**
     * Returns true for every input; the venue state changes on the view only once the engine map
     * exists.
     */
    public final boolean setIndoorEnabled(boolean enabled) {
        synchronized (this) {
            if (m_indoorEnabled != enabled) {
                m_indoorEnabled = enabled;
                if (m_internalMap != null) {
                    m_mapView.setVenueState(m_indoorEnabled);
                }
            }
            return true;
        }
    }

    /**
     * Matches on either the engine marker hash or the proxy marker hash, returning the first match
     * or null.
     */
    private Marker getMarker(MapMarker mapMarker) {

        Marker ret = null;
        for(MarkerImpl m: m_markerList){
            if (m.getMarker().hashCode() == mapMarker.hashCode() || m.getProxyHash() == mapMarker.hashCode()){
                ret = m;
                break;
            }
        }
        return ret;
    }

    /**
     * The adapter is handed to the engine through the map event queue; a null adapter removes the
     * custom bubble views.
     */
    public final void setInfoWindowAdapter(InfoWindowAdapter l) {
        if (l==null){
            m_infoBubbleAdapter = null;
        } else {
            m_infoBubbleAdapter=new InfoBubbleAdapterImpl();
        }

        m_infoWindowAdapter=l;

        MapEventQueue.getInstance().post(new MapEvent(m_mapView.getMapViewInternalImpl()) {
            @Override
            public void run(Object o, com.here.android.restricted.mapping.Map map) {
                map.setInfoBubbleAdapter(m_infoBubbleAdapter);
            }
        });
    }


    /**
     * Turning my-location off and back on around the swap deactivates the old source and activates
     * the new one.
     */
    public final void setLocationSource(LocationSource source) {
        boolean isLocationEnabled = isMyLocationEnabled();

        if (isLocationEnabled) {
            setMyLocationEnabled(false);
        }

        m_locationSource = source;

        if (isLocationEnabled) {
            setMyLocationEnabled(true);
        }
    }

    public final void setMapType(int type) {
        m_mapView.setMapType(type);
    }

    /**
     * Stores the fix under the listener lock and posts it to each listener's Handler; a
     * RuntimeException thrown by a listener is rethrown wrapped in RuntimeRemoteException on that
     * Handler's thread.
     */
    private void onMyLocationChanged(final Location location) {

        synchronized (m_OnMyLocationChangeListeners) {
            m_lastLocation = location;

            for (final java.util.Map.Entry<OnMyLocationChangeListener, Handler> entry :
                m_OnMyLocationChangeListeners.entrySet()) {
                entry.getValue().post(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            entry.getKey().onMyLocationChange(location);
                        }
                        catch (final RuntimeException e) {
                            throw new RuntimeRemoteException(e);
                        }
                    }
                });
            }
        }

        // The indicator receives only latitude and longitude, with method NONE, so it can follow a
        // location that did not come from the engine's positioning.
        if (m_positionIndicator instanceof PositionListener) {
            PositionListener listener = (PositionListener)m_positionIndicator;
            GeoCoordinate geoCoordinate = MapFactory.createGeoCoordinate(location.getLatitude(), location.getLongitude());
            GeoPosition mapPosition = MapFactory.createGeoPosition(geoCoordinate);
            if (mapPosition != null) {
                listener.onPositionUpdated(LocationMethod.NONE, mapPosition);
            }
        }

    }

    /**
     * Does nothing when there is no indicator, and throws AssertionError when the indicator cannot
     * receive position updates.
     */
    private void setPositionListener(boolean on) {
        if (m_positionIndicator != null ) {
            if (m_positionIndicator instanceof PositionListener) {
                PositionListener listener = (PositionListener)m_positionIndicator;
                PositioningManager positioningManager = MapFactory.getPositioningManager();
                if (on) {
                    positioningManager.addPositionListener(listener);
                } else {
                    positioningManager.removePositionListener(listener);
                }
            } else {
                throw new AssertionError(
                        "PositionIndicator does not derive from PositionListener and must do for this implementation");
            }

        }
    }


    /**
     * Before the engine and internal map exist, the request is only stored for
     * onInitializationComplete; afterwards, work is done only when the flag actually changes,
     * though the layer is always synced.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        synchronized (this) {
            if (MapFactory.getMapEngine() == null || getInternalMap() == null) {
                m_setMyLocationEnabled = Boolean.valueOf(enabled);
            } else{
                if (enabled != m_myLocationEnabled) {
                    m_myLocationEnabled = enabled;

                    // With a LocationSource, the indicator is fed by onMyLocationChanged instead
                    // of the positioning manager, so its positioning listener is detached.
                    if (m_locationSource != null ) {
                        if (enabled) {
                            m_positionIndicator = getInternalMap().getPositionIndicator();

                            // The positioning manager is not started when a location source is set.
                            setPositionListener(false);
                            m_locationSource.activate(new LocationSource.OnLocationChangedListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    onMyLocationChanged(location);
                                }
                            });
                        }
                        else {
                            m_locationSource.deactivate();
                            setPositionListener(false);
                            m_positionIndicator = null;
                        }
                    }
                    else {
                        // Without a source, the engine's positioning manager drives updates
                        // through m_PositioningListener.
                        setPositionManagerEnabled(enabled);
                        if (!enabled) {
                            setPositionListener(false);
                        }
                    }
                }

                m_mapView.myLocationLayerEnabled(enabled);
            }
        }
    }

    /**
     * Enabling registers the listener before starting with GPS_NETWORK; disabling removes it and
     * stops the manager.
     */
    private void setPositionManagerEnabled(boolean enabled) {
        PositioningManager positionManager = MapFactory.getPositioningManager();
        if (enabled) {
            positionManager.addPositionListener(m_PositioningListener);
            positionManager.start(LocationMethod.GPS_NETWORK);
        } else {
            positionManager.removePositionListener(m_PositioningListener);
            positionManager.stop();
        }
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener l) {
        synchronized (this) {
            m_onCameraChangeListener=l;
        }

    }

    /**
     * Does nothing when no camera listener is set.
     */
    private void notifyOnCameraChanged(MapState mapState) {
        if (m_onCameraChangeListener != null) {
            if (mapState != null) {
                m_onCameraChangeListener.onCameraChange(createCameraPositionFromMapState(mapState));
            } else {
                m_onCameraChangeListener.onCameraChange(getCameraPosition());
            }
        }
    }

    /**
     * With zero padding the camera target is the map state's center; otherwise the target is the
     * geo point under the center of the padded area.
     */
    private CameraPosition createCameraPositionFromMapState(MapState mapState) {

        CameraPosition ret=null;

        if ( mapState!=null){
            int[] padding = m_mapView.getMapPadding();

            if (padding[0] == 0 && padding[1] == 0 && padding[2] == 0 && padding[3] == 0 ){
                ret=CameraPosition.builder()
                                  .target(new LatLng(mapState.getCenter().getLatitude(),mapState.getCenter().getLongitude()))
                                  .zoom((float)mapState.getZoomLevel())
                                  .tilt(mapState.getTilt())
                                  .bearing(mapState.getOrientation())
                                  .build();
            }
            else
            {
                // Example: width 1000, height 800, padding left 100, top 0, right 0, bottom 200
                // gives x = 100 + 900/2 = 550 and y = 0 + 600/2 = 300.
                float w = (float)m_mapView.getWidth(), h = (float)m_mapView.getHeight();
                float x = (float)padding[0] +  ((w-(float)padding[0] - (float)padding[2]) / 2);
                float y = (float)padding[1] +  ((h-(float)padding[1] - (float)padding[3]) / 2);

                GeoCoordinate  c = m_internalMap.pixelToGeo(new PointF(x, y));

                ret = CameraPosition.builder()
                        .target(new LatLng(c.getLatitude(), c.getLongitude()))
                        .zoom((float)mapState.getZoomLevel())
                        .tilt(mapState.getTilt())
                        .bearing(mapState.getOrientation())
                        .build();
            }
        }

        return ret;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        synchronized (this) {
            m_onInfoWindowClickListener=l;
        }

    }

    public final void setOnMapClickListener(OnMapClickListener l) {
        synchronized (this) {
            m_onMapClickListener=l;
        }

    }

    /**
     * Registering asks the view to report loading; clearing withdraws that request.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback cb) {
        synchronized (this) {
            m_onMapLoadedCallback = cb;
            if (cb != null) {
                m_mapView.requestOnLoadedCallback();
            } else {
                m_mapView.removeOnLoadedCallback();
            }
        }
    }

    /**
     * Calls the callback once and then clears it.
     */
    void callOnMapLoadedCallback() {
        synchronized (this) {
            if (m_onMapLoadedCallback != null) {
                m_onMapLoadedCallback.onMapLoaded();
                m_onMapLoadedCallback = null;
            }
        }
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener l) {
        synchronized (this) {
            m_onMapLongClickListener=l;
        }
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener l) {
        synchronized (this) {
            m_onMarkerClickListener=l;
        }
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener l) {
        synchronized (this) {
            m_OnMarkerDragListener=l;
        }
    }

    /**
     * Passing false detaches the drag listener; passing true routes drags through m_dragListener.
     */
    private void setDragEventListener(boolean use) {
        if (!use) {
            m_mapView.setMapMarkerDragListener(null);
        } else {
            m_mapView.setMapMarkerDragListener(m_dragListener);
        }
    }

    /**
     * Replaces any earlier listener; new Handler() binds to the calling thread's Looper, so this
     * must be called on a thread that has one.
     */
    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        synchronized (m_OnMyLocationChangeListeners) {
            m_OnMyLocationChangeListeners.clear();

            if (l != null) {
                m_OnMyLocationChangeListeners.put(l, new Handler());
            }
        }
    }

    public final synchronized void setOnMyLocationButtonClickListener(
                OnMyLocationButtonClickListener l) {
        m_onMyLocationButtonClickListener = l;
    }

    /**
     * The engine is updated only when the value changes and the map exists; otherwise
     * onInitializationComplete applies the stored flag.
     */
    public final void setTrafficEnabled(boolean enable) {
        synchronized (this) {
            if (enable != m_trafficEnabled) {
                m_trafficEnabled = enable;
                if (m_internalMap != null) {
                    m_internalMap.setTrafficInfoVisible(enable);
                }
            }
            return;
        }
    }

    /**
     * Re-centering on the current center without animation halts any running motion; any pending
     * callback then receives onCancel.
     */
    public final void stopAnimation() {
        com.here.android.restricted.mapping.Map map = getInternalMap();
        map.setCenter(map.getCenter(), MapAnimation.NONE);
        notifyCancelableCallback(true);
    }

    /**
     * Keeps only the first non-null context, stored as its application context so a passed
     * Activity is not retained.
     */
    static void setApplicationContext(Context context) {
        if (s_context == null && context != null) {
            s_context = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return s_context;
    }

    /**
     * Without a map view, the callback is told at once with a null bitmap.
     */
    public final void snapshot(SnapshotReadyCallback callback, Bitmap bitmap) {
        if (m_mapView != null) {
            m_mapView.takeSnapshot(callback, bitmap);
        } else {
            callback.onSnapshotReady(null);
        }
    }

    public final void snapshot(SnapshotReadyCallback callback) {
        snapshot(callback, null);
    }

    /**
     * Called under this object's lock; returns false when no button listener is set.
     */
    synchronized boolean handleOnMyLocationButtonClick() {
        boolean ret = false;
        if (m_onMyLocationButtonClickListener != null) {
            ret = m_onMyLocationButtonClickListener.onMyLocationButtonClick();
        }
        return ret;
    }

    /**
     * Bridges engine bubble requests to the user's InfoWindowAdapter, resolving the engine marker
     * to its wrapper first; both methods return null when there is no adapter or no matching
     * marker.
     */
    private class InfoBubbleAdapterImpl implements
            Map.InfoBubbleAdapter {

        @Override
        public View getInfoBubbleContents(MapMarker mapMarker) {
            View _return = null;

            if (m_infoWindowAdapter != null) {
                Marker marker = getMarker(mapMarker);
                if (marker != null) {
                    _return = m_infoWindowAdapter.getInfoContents(marker);
                }
            }

            return _return;
        }

        @Override
        public View getInfoBubble(MapMarker mapMarker) {
            View _return = null;

            if (m_infoWindowAdapter != null) {
                Marker marker = getMarker(mapMarker);
                if (marker != null) {
                    _return = m_infoWindowAdapter.getInfoWindow(marker);
                }
            }

            return _return;
        }
    }
}
