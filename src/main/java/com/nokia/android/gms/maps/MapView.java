/*
 * Wraps an engine map view in a ViewGroup, lays it out together with overlay controls (compass,
 * zoom, my-location and venue floor), and connects it to a GoogleMap object. Each constructor
 * creates the engine view and calls setup, which copies the options, binds or creates the
 * GoogleMap, registers a render listener and adds the controls. onCreate then either reuses the
 * internal map the GoogleMap already holds or initializes the map factory and creates a new one,
 * and attaches it to the engine view. After the first draw, event and transform listeners start
 * driving control refreshes, while host onPause/onResume calls are counted until the factory is
 * ready. Padding moves the map's transform center instead of shrinking the map, and snapshots and
 * the map-loaded callback run through posted runnables.
 */
package com.nokia.android.gms.maps;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.here.android.common.GeoBoundingBox;
import com.here.android.common.GeoCoordinate;
import com.here.android.common.ViewObject;
import com.here.android.mapping.FactoryInitListener;
import com.here.android.mapping.InitError;
import com.here.android.mapping.Map.MapTransformListener;
import com.here.android.mapping.MapAnimation;
import com.here.android.mapping.MapBitmapEventListener;
import com.here.android.mapping.MapDataDownloadListener;
import com.here.android.mapping.MapEventListener;
import com.here.android.mapping.MapFactory;
import com.here.android.mapping.MapGesture;
import com.here.android.mapping.MapMarkerDragListener;
import com.here.android.mapping.MapRenderListener;
import com.here.android.mapping.MapState;
import com.here.android.restricted.mapping.Map;
import com.here.android.restricted.mapping.RestrictedMapFactory;
import com.here.android.restricted.venuemaps.Venue;
import com.here.android.restricted.venuemaps.VenueInfo;
import com.here.android.restricted.venuemaps.VenueMapListener;
import com.here.android.restricted.venuemaps.VenueMaps;
import com.here.android.restricted.venuemaps.VenueRetrievalResult;
import com.nokia.android.gms.R;
import com.nokia.android.gms.maps.model.CameraPosition;
import com.nokia.android.gms.maps.model.LatLng;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A view for displaying the map.
 * 
 * <p>Its main function is to provide access to the {@link GoogleMap} object.
 * 
 */
public class MapView extends ViewGroup {

    /**
     * Package-private constructor that binds an existing GoogleMap: setup calls setMapView(this)
     * on it instead of creating a new GoogleMap.
     */
    MapView(Context context, GoogleMap map, GoogleMapOptions options) {
        super(context);
        m_mapView = new com.here.android.mapping.MapView(context);
        setup(context, map, options);
    }

    /**
     * Constructor for use in instancing the MapView dynamically.
     * 
     * @param context context
     * @param options for customizing a new MapView
     */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        m_mapView = new com.here.android.mapping.MapView(context);
        // A null map makes setup create a new GoogleMap bound to this view.
        setup(context, null, options);
    }

    /**
     * Constructor for use in instancing the MapView statically.
     * 
     * @param context context
     * @param attrs attributes
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The engine view gets the same attributes, and setup(context, attrs) parses them into
        // GoogleMapOptions before the common setup runs.
        m_mapView = new com.here.android.mapping.MapView(context, attrs);
        setup(context, attrs);
    }

    /**
     * Constructor for use in instancing the MapView statically.
     * 
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        // Same behaviour as the two-argument constructor; defStyle is not passed to either view.
        super(context, attrs);
        m_mapView = new com.here.android.mapping.MapView(context, attrs);
        setup(context, attrs);
    }

    /**
     * Constructor for use in instancing the MapView dynamically.
     * 
     * @param context context
     */
    public MapView(Context context) {
        super(context);
        m_mapView = new com.here.android.mapping.MapView(context);
        // With null options, setup starts from a default GoogleMapOptions.
        setup(context, null, null);
    }

    /**
     * Initializes the MapView. Sets some Map properties from the provided GoogleMapOptions.
     * 
     * <p>If you are using this class in your own activity, you should call this
     * method from your activity onCreate(Bundle). If the map factory fails to
     * initialize, a RuntimeException describing the error is thrown.
     * 
     * @param savedInstanceState bundle with an optional MapView state.
     * A Bundle containing the MapView's saved state, if not null.
     */
    public final void onCreate(Bundle savedInstanceState) {
        // Reuse path: when the options do not ask for the view lifecycle inside a fragment and the
        // GoogleMap already holds an internal map, that map is attached directly and the factory
        // is not initialized again.
        if (!m_mapOptions.getUseViewLifecycleInFragment() && getMap() != null && getMap().getInternalMap() != null) {
            m_internalMap = getMap().getInternalMap();

            attachMapToMapViewSetup(true);
        } else {
            // The factory reports its result through the listener, so restoreInstanceState below
            // may run before m_internalMap exists; in that case the saved camera is only stored in
            // the options and is applied later by attachMapToMapViewSetup.
            MapFactory.initFactory(getContext(), new FactoryInitListener() {
                @Override
                public void onFactoryInitializationCompleted(InitError error) {

                    // If onDestroy has already cleared m_map, the result is ignored, and that
                    // includes errors.
                    if (m_map != null) {

                        if (error == InitError.NONE) {

                            m_mapFactoryInitialized = true;

                            // Pass on the net number of onResume() calls counted while the map factory was
                            // being initialized.
                            for (int i = 0 ; i < m_onResumeReachedBeforeFactoryInitCompletes; i++) {
                                // Example: onResume, onPause, onResume before completion leave the
                                // counter at 1, so the engine gets one onResume; a count of zero
                                // or below sends nothing.
                                MapFactory.getMapEngine().onResume();
                            }
                            m_onResumeReachedBeforeFactoryInitCompletes = 0;

                            // Create a new map from RestrictedMapFactory
                            m_internalMap = RestrictedMapFactory.createMap();

                            // false marks a fresh map, so the scheme, landmarks and initial camera
                            // from the options are applied to it.
                            attachMapToMapViewSetup(false);

                        } else {
                            // Each error value maps to a short reason, two pairs share a message,
                            // and any other value gives "unknown reason"; the exception is thrown
                            // inside the factory callback.
                            StringBuilder sb = new StringBuilder("Error initializing map: ");
                            switch (error) {
                                case USAGE_EXPIRED:
                                    sb.append("SDK expired");
                                    break;
                                case MODEL_NOT_SUPPORTED:
                                case DEVICE_NOT_SUPPORTED:
                                    sb.append("device not supported");
                                    break;
                                case MISSING_APP_CREDENTIAL:
                                    sb.append("missing App ID and Token");
                                    break;
                                case DISK_CACHE_LOCKED:
                                case FILE_RW_ERROR:
                                    sb.append("problem with disk cache");
                                    break;
                                case BUSY:
                                    sb.append("system busy");
                                    break;
                                default:
                                    sb.append("unknown reason");
                                    break;
                            }
                            throw new RuntimeException(sb.toString());
                        }
                    }
                }
            });
        }

        // Runs on both paths; on the reuse path m_internalMap is already set, so a saved camera
        // position is applied at once.
        restoreInstanceState(savedInstanceState);
    }

    /**
     * retainedMap is true when the internal map came from the GoogleMap, so only the gestures are
     * applied again and its scheme and camera are left as they are. Even when m_internalMap is
     * null, m_map.onInitializationComplete is still called with it.
     */
    private void attachMapToMapViewSetup(boolean retainedMap) {

        if (m_internalMap != null) {
            // Attach the internal Map to the MapView
            m_mapView.setMap(m_internalMap);

            // Set the different map gestures:
            setGestures();

            if (!retainedMap) {
                // The map type stored in the options is turned into a scheme string by
                // setMapScheme.
                setMapScheme(m_mapOptions.getMapType());
                m_internalMap.setLandmarksVisible(true);

                // Set the camera position to initial_position, if defined:
                if (m_mapOptions.getCamera() != null) {
                    // The options camera may have been replaced by restoreInstanceState, so a
                    // saved position wins over the initial one from attributes.
                    m_map.moveCamera(CameraUpdateFactory.newCameraPosition(m_mapOptions.getCamera()));
                } // else leave default position in MapEngine
            }
        }

        // We have finished initializing the engine, we can thus call the initialization events
        // with the newly created map engine.
        m_map.onInitializationComplete(m_internalMap);

        // force makes the compass and zoom controls re-evaluate even when bearing and zoom equal
        // the last recorded values.
        if (retainedMap) {
            // For retained map the MapRenderListener callback will not be invoked
            refreshUiControls(true);
        }
    }

    /**
     * The update is queued on MapEventQueue together with a MapHasSizeCondition, which tests that
     * the internal map reports a nonzero width and height.
     */
    void adjustMapOnPadding() {
        MapEventQueue.getInstance().post(new MapEvent(getMapViewInternalImpl()) {

            @Override
            public void run(Object arg, Map map) {
                int w = MapView.this.getWidth();
                int h = MapView.this.getHeight();

                // w and h are this view's size; when either is zero nothing changes, and the
                // center is recomputed only by a later call.
                if (m_internalMap != null && w > 0 && h > 0) {
                    // Center of the padded area. Example: w = 1000, left 100, right 300 gives 100
                    // + (1000 - 100 - 300) / 2 = 400; the same rule with top and bottom gives
                    // centerY.
                    float centerX = padding[0] + (((float) w) - padding[0] - padding[2]) / 2;
                    float centerY = padding[1] + (((float) h) - padding[1] - padding[3]) / 2;
                    m_internalMap.setTransformCenter(new PointF(centerX, centerY));
                    // Force map to refresh
                    m_internalMap.setCenter(m_internalMap.getCenter(), MapAnimation.NONE);
                }
            }
        }, new MapHasSizeCondition(this));
    }

    /**
     * Left, top, right and bottom in pixels. onLayout uses it to place the controls and
     * adjustMapOnPadding uses it to move the transform center.
     */
    private int[] padding = new int[4];

    /**
     * Sets the padding of the map used during the layout by the MapView inside this view. 
     * 
     */
    void setMapPadding(int left, int top, int right, int bottom) {
        // Setting the same four values again queues no new center update.
        boolean changed = left != padding[0] || top != padding[1] || right != padding[2] || bottom != padding[3];
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        // If padding has updated we must update the transform center
        if (changed) {
            adjustMapOnPadding();
        }
    }

    int[] getMapPadding() {
        // Returns a new array, so callers cannot change the stored padding through it.
        return new int[] { padding[0], padding[1], padding[2], padding[3] };
    }

    /**
     * Saves the state of the map engine.
     * 
     * @param outState state
     */
    public final void onSaveInstanceState(Bundle outState) {
        // A null bundle saves nothing. The camera is saved only when there is a GoogleMap and it
        // returns a position; the my-location flag is saved whenever a GoogleMap exists.
        if (outState != null) {
            final Parcelable state = m_mapView.onSaveInstanceState();
            outState.putParcelable(INSTANCE_STATE_KEY, state);

            if (getMap() != null) {
                CameraPosition pos = getMap().getCameraPosition();

                if (pos != null) {
                    outState.putParcelable(CAMERA_POSITION_KEY, pos);
                }

                // m_map is the same object getMap() returns.
                outState.putBoolean(MY_LOCATION_ENABLED_KEY, m_map.isMyLocationEnabled());
            }
        }
    }

    /**
     * A null bundle restores nothing. The camera goes into the options and, if the internal map is
     * already attached, is applied at once; my-location defaults to false when the key is absent.
     */
    private void restoreInstanceState(Bundle state) {
        if (state != null) {
            CameraPosition savedCameraPosition = state.getParcelable(CAMERA_POSITION_KEY);
            if (savedCameraPosition != null) {
                synchronized (m_mapOptions) {
                    m_mapOptions.camera(savedCameraPosition);
                    if (m_internalMap != null) {
                        // With no internal map yet, attachMapToMapViewSetup reads the camera from
                        // the options later.
                        getMap().moveCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition));
                    }
                }
            }

            if (m_map != null) {
                // Skipped when no GoogleMap is bound.
                m_map.setMyLocationEnabled(state.getBoolean(MY_LOCATION_ENABLED_KEY, false));
            }
        }
    }

    /**
     * Callback method to be invoked when the host or containing fragment or activity is paused. The application must call
     * this method from its application lifecycle.
     * 
     */
    public final void onPause() {
    	   // The engine view is paused first; the engine itself is paused, or, before the factory
    	   // is ready, the pending counter is lowered and may drop below zero.
    	   m_mapView.onPause();
           // If MapFactory has been initialized pass on the event, otherwise just count the events and 
           // pass them onto the MapEngine when the MapFactory has been initialized.
           if (m_mapFactoryInitialized) {
               MapFactory.getMapEngine().onPause();
           } else {
               m_onResumeReachedBeforeFactoryInitCompletes--;
           }
    }

    /**
     * Callback method to be invoked when the host or containing fragment or activity is resumed. The application must call this
     * method from its application lifecycle.
     * 
     */
    public final void onResume() {
    	// If MapFactory has been initialized just pass on the event to MapEngine,
        // otherwise count the event and pass it on once the MapFactory has been initialized.
        if (m_mapFactoryInitialized) {
        	   // Ready factory: the engine is resumed at once. Otherwise the counter is replayed
        	   // by the factory callback in onCreate.
        	   MapFactory.getMapEngine().onResume();
        } else {
            m_onResumeReachedBeforeFactoryInitCompletes++;
        }
        // The engine view is resumed after the engine, the reverse of the order in onPause.
        m_mapView.onResume();
    }

    // The view state is not restored here; the saved camera position is restored in onCreate.
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(null);
    }

    /**
     * Callback method to be called if the state needs to return to the one
     * before the MapEngine, due to MemoryWarnings.
     * 
     */
    public final void onLowMemory() {
    }

    /**
     * Callback method to be called when the view is destroyed.
     * 
     */
    public final void onDestroy() {
        // We clear all the internal references to the view and to the map engine.
        m_compassButton = null;
        // Controls are cleared first, so posted runnables that check them for null do nothing
        // afterwards.
        m_zoomInButton = null;
        m_zoomOutButton = null;
        m_myLocationButton = null;
        m_venueFloorUpButton = null;
        m_venueFloorDownButton = null;
        m_venueFloor = null;

        // The pending snapshot runnable is removed before its field is cleared so that a queued
        // retry does not run.
        removeCallbacks(m_snapshotRunnable);
        m_snapshotRunnable = null;

        // Must run while m_internalMap is still set, because it removes the loaded-callback
        // runnable from that map's transform listeners.
        this.removeOnLoadedCallback();

        // Both listeners are kept in fields, so the same instances that were added can be removed
        // here.
        m_mapView.removeRenderListener(m_mapRenderListener);
        m_mapView.removeMapEventListener(m_mapEventListener);
        setMapMarkerDragListener(null);
        // My-location is switched off and the GoogleMap is unbound from this view before the
        // reference is dropped.
        m_map.setMyLocationEnabled(false);
        m_map.setMapView(null);
        m_map = null;

        // A retained GoogleMap keeps the internal map, so this view's transform listener leaves it.
        if (m_mapTransformListener != null) {
            // Uses m_internalMap, so this must come before the field is cleared on the next line.
            m_internalMap.removeMapTransformListener(m_mapTransformListener);
        }
        m_internalMap = null;
        // Detaching the internal map from the engine view comes last, after every listener that
        // uses it is gone.
        m_mapView.setMap(null);
    }

    // Redraw the map engine without moving the map
    final void redrawMap() {
        // Setting the center to its current value without animation makes the engine draw again;
        // takeSnapshot relies on this to get a fresh frame.
        m_mapView.getMap().setCenter(m_mapView.getMap().getCenter(), MapAnimation.NONE);
    }

    /**
     * Returns the GoogleMap object present in this map view.
     * 
     */
    public final GoogleMap getMap() {
        return m_map;
    }

    /**
     * Returns the Map object present in this map view (internal usage).
     * 
     */
    final Map getMapImpl() {
        return m_internalMap;
    }

    /**
     * Returns the MapView object present in this map view (internal usage).
     * 
     */
    final com.here.android.mapping.MapView getMapViewInternalImpl() {
        return m_mapView;
    }

    /**
     * Removes a MapEventListener to receive event notifications for the MapView
     * (internal usage).
     * 
     */
    final void removeMapEventListener(MapEventListener listener) {
        m_mapView.removeMapEventListener(listener);
    }

    /**
     * Registers a MapEventListener to receive event notifications for the MapView
     * (internal usage).
     * 
     */
    final void addMapEventListener(MapEventListener listener) {
        m_mapView.addMapEventListener(listener);
    }

    /*
     * Renders the current map state asynchronously into a bitmap using a separate map.
     */
    boolean requestBitmapFromMap(MapBitmapEventListener l) {
        // Builds a second map and copies into it the current center, tilt, orientation and zoom
        // plus the visible layers and scheme, then asks it for a bitmap of this view's size.
        // Returns false when the engine rejects the call with IllegalArgumentException, true once
        // the request is accepted.
        Map map = RestrictedMapFactory.createMap();

        // The state is read once, so the four camera values all come from the same moment.
        MapState s = m_internalMap.getMapState();
        map.setCenter(s.getCenter(), MapAnimation.NONE);
        map.setTilt(s.getTilt());
        map.setOrientation(s.getOrientation());
        map.setZoomLevel(s.getZoomLevel());
        map.setStreetLevelCoverageVisible(m_internalMap.isStreetLevelCoverageVisible());
        map.setExtrudedBuildingsVisible(m_internalMap.isExtrudedBuildingsVisible());
        map.setLandmarksVisible(m_internalMap.isLandmarksVisible());
        map.setTrafficInfoVisible(m_internalMap.isTrafficInfoVisible());
        map.setMapScheme(m_internalMap.getMapScheme());

        try {
            map.getBitmapAsync(getWidth(), getHeight(), l);
        } catch (final IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * One pending snapshot: the caller's callback, the bitmap to fill, and a retry count. The
     * TextureView path reads m_bmp and m_attempt directly; the engine path uses the request as a
     * MapBitmapEventListener.
     */
    final static class SnapshotRequest implements MapBitmapEventListener, Runnable {

        GoogleMap.SnapshotReadyCallback m_cb;
        Bitmap m_bmp;
        int m_attempt;
        WeakReference<MapView> mapView;

        SnapshotRequest(MapView m, GoogleMap.SnapshotReadyCallback cb, Bitmap bmp) {
            m_cb = cb;
            m_bmp = bmp;
            m_attempt = 0;
            // Held weakly so a pending engine request does not keep the view alive; once the view
            // is collected the callback is not invoked.
            mapView = new WeakReference<MapView>(m);
        }

        @Override
        public void onGetBitmapCompleted(Bitmap bitmap) {
            MapView m = mapView.get();
            if (m != null) {
                // When the caller's bitmap has exactly the result's size, it is cleared to
                // transparent and the result is drawn into it, so the caller gets its own bitmap
                // back. Otherwise the engine's bitmap replaces it; for example a 100x100 caller
                // bitmap with a 200x200 result returns the engine's bitmap.
                if (m_bmp != null && bitmap != null && m_bmp.getWidth() == bitmap.getWidth()
                        && m_bmp.getHeight() == bitmap.getHeight()) {
                    m_bmp.eraseColor(Color.TRANSPARENT);
                    Canvas c = new Canvas(m_bmp);
                    c.drawBitmap(bitmap, 0, 0, null);
                } else {
                    m_bmp = bitmap;
                }
                // Posting to the view delivers onSnapshotReady through run() on the view's thread.
                m.post(this);
            }
        }

        @Override
        public void run() {
            m_cb.onSnapshotReady(m_bmp);
        }
    }

    /**
     * Takes a snapshot of the MapView, either using the actual View if possible
     * or by creating a redundant map and using that one if View cannot be used. 
     * 
     * @param callback callback to call when snapshot is ready
     * @param bitmap bitmap to fill in
     */
    final void takeSnapshot(GoogleMap.SnapshotReadyCallback callback, Bitmap bitmap) {
        // The request list is shared with m_snapshotRunnable and guarded by locking on the list.
        // The map is redrawn, then the runnable runs 50 ms later and handles every queued request.
        // When several calls post it, later runs find the list empty unless a retry is pending.
        synchronized (m_snapshotRequests) {
            SnapshotRequest req = new SnapshotRequest(this, callback, bitmap);
            m_snapshotRequests.add(req);
            redrawMap();
            postDelayed(m_snapshotRunnable, 50);
        }
    }

    /*
     * Removes OnMapLoadedCallback.
     */
    void removeOnLoadedCallback() {
        // Takes the runnable out of the map's transform listeners, the engine's download listeners
        // and the view's pending posts. Calling it again is harmless because of the null check.
        if(m_onLoadedCallbackRunnable != null) {
            m_internalMap.removeMapTransformListener(m_onLoadedCallbackRunnable);
            MapFactory.getMapEngine().removeMapDataDownloadListener(m_onLoadedCallbackRunnable);
            removeCallbacks(m_onLoadedCallbackRunnable);
            m_onLoadedCallbackRunnable = null;
        }
    }

    /*
     * Requests the OnMapLoadedCallback for the map.
     */
    void requestOnLoadedCallback() {
        // Only one pending callback at a time: requests while one is pending, or before an
        // internal map is attached, do nothing.
        if(m_onLoadedCallbackRunnable == null && m_internalMap != null) {
            // The constructor already posts the first run LOAD_DELAY ms later.
            m_onLoadedCallbackRunnable = new OnLoadedCallbackRunnable(this);
            m_internalMap.addMapTransformListener(m_onLoadedCallbackRunnable);
            MapFactory.getMapEngine().addMapDataDownloadListener(m_onLoadedCallbackRunnable);
        }
    }

    /*
     * Invoked by OnLoadedCallbackRunnable once the map has stopped transforming and downloading.
     */
    void finishOnLoadedCallback() {
        // Runs the GoogleMap's loaded callback and then tears the runnable down, so each request
        // fires at most once.
        if(m_map != null) {
            m_map.callOnMapLoadedCallback();
        }
        this.removeOnLoadedCallback();
    }

    /**
     * Fires once the map has been quiet for a full LOAD_DELAY. Every transform or download event
     * sets delay; a run that finds delay set clears it and reposts, and a run that finds it clear
     * finishes. Example: posted at 0 ms, event at 300 ms, run at 1000 ms reposts for 2000 ms, and
     * with no further events the run at 2000 ms finishes.
     */
    static final class OnLoadedCallbackRunnable implements Runnable, MapDataDownloadListener, MapTransformListener {
        static final int LOAD_DELAY = 1000;
        
        WeakReference<MapView> mapView;
        /**
         * Nonzero means events arrived since the last run. It is read and written only while
         * holding this object's lock.
         */
        long delay;
        void repost() {
            MapView m = this.mapView.get();
            if(m != null) {
                m.postDelayed(this, LOAD_DELAY);
            }
        }
        /**
         * Sets delay back to LOAD_DELAY, so any number of events before the
         * next run cost only one extra wait.
         */
        void resetDelay() {
            // Any number of events before the next run cost only one extra wait.
            synchronized(this) {
                this.delay = LOAD_DELAY;
            }
        }
        OnLoadedCallbackRunnable(MapView m) {
            this.mapView = new WeakReference<MapView>(m);
            // Starting at zero lets the first run finish if no event happens during the first
            // second.
            this.delay = 0;
            m.postDelayed(this, LOAD_DELAY);
        }
        @Override
        public void onMapDataDownloadEnd() {
            this.resetDelay();
        }
    
        @Override
        public void onMapDataDownloadInProgress() {
            this.resetDelay();
            
        }
    
        @Override
        public void onMapDataDownloadStart() {
            this.resetDelay();
        }
    
        @Override
        public void run() {
            // The test and the reset happen under the same lock as resetDelay, so an event cannot
            // slip in between them.
            synchronized(this) {
                if(this.delay > 0) {
                    this.delay = 0;
                    this.repost();
                } else {
                    MapView m = this.mapView.get();
                    if(m != null) {
                        m.finishOnLoadedCallback(); 
                    }
                }
            }
        }
    
        @Override
        public void onMapTransformEnd(MapState mapState) {
            this.resetDelay();
        }
    
        @Override
        public void onMapTransformStart() {
            this.resetDelay();
        }

    }
    /**
     * Adjusts the minimum zoom level and the map padding to the new view size.
     * 
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The minimum zoom is recomputed for the new size, and the transform center is queued
        // again because it depends on width and height.
        super.onSizeChanged(w, h, oldw, oldh);

        m_map.adjustMinZoomLevel(w, h);
        adjustMapOnPadding();
    }

    /**
     * Layouts the MapView inside this view, according to the padding.
     * @param changed changed
     * @param left left
     * @param top top
     * @param right right
     * @param bottom bottom
     * 
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Converts to this view's own coordinates; example: bounds 10,20,510,820 become
        // 0,0,500,800.
        right -= left; bottom -= top; left = top = 0;
        int paddedLeft = left + padding[0];
        int paddedTop = top + padding[1];
        int paddedRight = right - padding[2];
        // Keeps the padded area from turning inside out: width 500 with left and right padding of
        // 300 gives paddedLeft 300 and paddedRight 200, clamped to 300, an area of zero width.
        if (paddedRight < paddedLeft) {
            paddedRight = paddedLeft;
        }
        int paddedBottom = bottom - padding[3];
        if (paddedBottom < paddedTop) {
            paddedBottom = paddedTop;
        }

        // Each control is placed inside the padded area, UI_CONTROL_MARGIN away from its edge.
        layoutCompassControl(changed, paddedLeft, paddedTop, paddedRight, paddedBottom, UI_CONTROL_MARGIN);
        layoutZoomControl(changed, paddedLeft, paddedTop, paddedRight, paddedBottom, UI_CONTROL_MARGIN);
        layoutMyLocationButton(changed, paddedLeft, paddedTop, paddedRight, paddedBottom, UI_CONTROL_MARGIN);
        layoutVenueControls(changed, paddedLeft, paddedTop, paddedRight, paddedBottom, UI_CONTROL_MARGIN);
        // We layout the map without the padding, which is applied through the map's transform center
        m_mapView.layout(left, top, right, bottom);
    }

    private MapGesture getMapGesture() {
        return m_mapView.getMapGesture();
    }

    /**
     * Order matters: the engine view is added first, so it is drawn beneath the controls added at
     * the end; the dimension constants are loaded before the controls use them.
     */
    private void setup(Context context, GoogleMap map, GoogleMapOptions options) {
        // Lets internal components retrieve the Context without it being passed through a View
        GoogleMap.setApplicationContext(context);

        this.addView(m_mapView);

        // addZoomButtons needs ZOOM_CONTROL_WIDTH and HEIGHT, and addVenueButtons needs
        // UI_CONTROL_MARGIN, so these must be loaded first.
        retrieveDimensionConstants();

        if (options == null) {
            m_mapOptions = new GoogleMapOptions();
        } else {
            // The options passed in go through the copy constructor instead of being stored
            // directly.
            m_mapOptions = new GoogleMapOptions(options);
        }
        if (map == null) {
            m_map = new GoogleMap(this);
        } else {
            m_map = map;
            m_map.setMapView(this);
        }
        // Until the first draw, this render listener is the only hook into the engine; it adds the
        // event and transform listeners later.
        setSelfAsMapRenderListener();
        addMapViewOverlayUiControls(context);
    }

    private void setup(Context context, AttributeSet attrs) {
        // The XML attributes become options, then the common setup runs with no existing map.
        GoogleMapOptions options = GoogleMapOptions.createFromAttributes(context, attrs);
        this.setup(context, null, options);
    }

    // Enables all map gestures except two-finger tap.
    private void setGesturesWithDefaultValues() {
        MapGesture mapGesture = getMapGesture();
        mapGesture.setAllGesturesEnabled(true);
        mapGesture.setTwoFingerTapEnabled(false);
    }

    /**
     * Defaults go in first, then each option that is not null overrides its gesture; null keeps
     * the default. These setters also write the value back into m_mapOptions.
     */
    private void setGestures() {
        setGesturesWithDefaultValues();
        if (m_mapOptions != null) {
            if (m_mapOptions.getTiltGesturesEnabled() != null) {
                this.tiltGesturesEnabled(m_mapOptions.getTiltGesturesEnabled());
            }
            if (m_mapOptions.getRotateGesturesEnabled() != null) {
                this.rotateGesturesEnabled(m_mapOptions.getRotateGesturesEnabled());
            }
            if (m_mapOptions.getScrollGesturesEnabled() != null) {
                this.scrollGesturesEnabled(m_mapOptions.getScrollGesturesEnabled());
            }
            if (m_mapOptions.getZoomGesturesEnabled() != null) {
                this.zoomGesturesEnabled(m_mapOptions.getZoomGesturesEnabled());
            }
        }
    }

    /**
     * The add order sets the stacking order of the controls above the map.
     */
    private void addMapViewOverlayUiControls(Context context) {
        addCompassButton(context);
        addZoomButtons(context);
        addMyLocationButton(context);
        addVenueButtons(context);
    }

    /**
     * Starts invisible; the drawable's intrinsic size is stored because layoutMyLocationButton
     * uses it as the button size.
     */
    private void addMyLocationButton(Context context) {
        m_myLocationButton = new ImageButton(context);

        m_myLocationButton.setImageResource(R.drawable.ref_v2_my_location_button_states);
        m_myLocationButton.setBackgroundDrawable(null);
        m_myLocationButton.setPadding(0, 0, 0, 0);
        m_myLocationButton.setVisibility(View.INVISIBLE);
        m_myLocationButton.setScaleType(ScaleType.FIT_CENTER);
        Drawable drawable = m_myLocationButton.getDrawable();
        m_myLocationButtonWidth = drawable.getIntrinsicWidth();
        m_myLocationButtonHeight = drawable.getIntrinsicHeight();
        m_myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMyLocationButtonOnClick();
            }
        });
        addView(m_myLocationButton);
    }

    /**
     * MATRIX scale type lets handleMapOnRotate turn the image with an image matrix; the stored
     * size is both the layout size and the rotation pivot.
     */
    private void addCompassButton(Context context) {
        m_compassButton = new ImageButton(context);

        m_compassButton.setImageResource(R.drawable.ref_v2_compass_indicator_states);
        m_compassButton.setScaleType(ScaleType.MATRIX);
        m_compassButton.setBackgroundDrawable(null);
        m_compassButton.setPadding(0, 0, 0, 0);
        m_compassButton.setVisibility(View.INVISIBLE);

        Drawable compassDrawable = m_compassButton.getDrawable();
        m_compassButtonWidth = compassDrawable.getIntrinsicWidth();
        m_compassButtonHeight = compassDrawable.getIntrinsicHeight();
        m_compassButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCompassButtonOnClick();
            }
        });
        addView(m_compassButton);
    }

    /**
     * Both buttons start invisible and become visible through enableZoomControl.
     */
    private void addZoomButtons(Context context) {
        m_zoomInButton = new ImageButton(context);
        m_zoomInButton.setBackgroundResource(R.drawable.ref_v2_zoom_in_button_states);
        m_zoomInButton.setImageResource(R.drawable.ref_v2_zoom_plus);
        m_zoomInButton.setVisibility(View.INVISIBLE);

        m_zoomOutButton = new ImageButton(context);
        m_zoomOutButton.setBackgroundResource(R.drawable.ref_v2_zoom_out_button_states);
        m_zoomOutButton.setImageResource(R.drawable.ref_v2_zoom_minus);
        m_zoomOutButton.setVisibility(View.INVISIBLE);

        //Generate matrix for scaling down the image.
        Matrix zoomMatrix = new Matrix();
        // A single matrix, sized from the zoom-in image, serves both buttons.
        Rect zoomSrcRect = new Rect(0, 0, m_zoomInButton.getDrawable().getIntrinsicWidth(), m_zoomInButton
                .getDrawable().getIntrinsicHeight());
        RectF zoomDestRect = new RectF();
        // The target rectangle is inset by a quarter on each side, so the image fills the middle
        // half of the control; for a width of 48 that is 12 to 36.
        zoomDestRect.left = ZOOM_CONTROL_WIDTH / 4.0f;
        zoomDestRect.top = ZOOM_CONTROL_HEIGHT / 4.0f;
        zoomDestRect.right = ZOOM_CONTROL_WIDTH - zoomDestRect.left;
        zoomDestRect.bottom = ZOOM_CONTROL_HEIGHT - zoomDestRect.top;
        zoomMatrix.setRectToRect(new RectF(zoomSrcRect), zoomDestRect, Matrix.ScaleToFit.CENTER);

        m_zoomInButton.setPadding(0, 5, 0, 0);
        m_zoomInButton.setScaleType(ScaleType.MATRIX);
        m_zoomInButton.setImageMatrix(zoomMatrix);
        m_zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleZoomButtonOnClick(true);
            }
        });

        m_zoomOutButton.setPadding(0, 0, 0, 5);
        m_zoomOutButton.setScaleType(ScaleType.MATRIX);
        m_zoomOutButton.setImageMatrix(zoomMatrix);

        m_zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleZoomButtonOnClick(false);
            }
        });

        addView(m_zoomInButton);
        addView(m_zoomOutButton);
    }

    private void addVenueButtons(Context context) {

        // The venue control is a stack of up button, floor label and down button, all hidden until
        // enableVenueControl shows them.
        m_venueFloorUpButton = new ImageButton(context);
        m_venueFloorUpButton.setBackgroundResource(R.drawable.ref_v2_zoom_in_button_states);
        m_venueFloorUpButton.setImageResource(R.drawable.ref_v2_up);
        m_venueFloorUpButton.setVisibility(View.INVISIBLE);
        m_venueFloorUpButton.setScaleType(ScaleType.CENTER_INSIDE);
        m_venueFloorUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVenueButtonClicked(true);
            }
        });

        m_venueFloor = new TextView(context);
        // The label starts at floor 0, the ground level after the shift applied in onVenueGet.
        m_venueFloor.setText("0");
        m_venueFloor.setTextSize(VENUE_FONT_DPI);
        m_venueFloor.setVisibility(View.INVISIBLE);
        m_venueFloor.setGravity(Gravity.CENTER);
        m_venueFloor.setBackgroundColor(context.getResources().getColor(R.color.ref_v2_venue_button_background));

        m_venueFloorDownButton = new ImageButton(context);
        m_venueFloorDownButton.setBackgroundResource(R.drawable.ref_v2_zoom_out_button_states);
        m_venueFloorDownButton.setImageResource(R.drawable.ref_v2_down);
        m_venueFloorDownButton.setVisibility(View.INVISIBLE);
        m_venueFloorDownButton.setScaleType(ScaleType.CENTER_INSIDE);
        m_venueFloorDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVenueButtonClicked(false);
            }
        });

        // Compute the height of button and textview
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        // Label height is density times VENUE_FONT_DPI plus the margin; example: density 2 and
        // margin 10 give 70 px.
        m_venueFontHeight = (int) (density * VENUE_FONT_DPI) + UI_CONTROL_MARGIN;
        m_venueButtonImageHeight = m_venueFloorUpButton.getDrawable().getIntrinsicHeight();
        m_venueButtonImageWidth = m_venueFloorUpButton.getDrawable().getIntrinsicWidth();

        addView(m_venueFloorUpButton);
        addView(m_venueFloor);
        addView(m_venueFloorDownButton);
    }

    // Starts or stops the rendering of the compass.
    private void enableCompass(final boolean enabled) {
        // Posted so it runs on the view's thread. When enabled, handleMapOnRotate decides
        // visibility from the orientation; when disabled, the compass is hidden at once.
        post(new Runnable() {
            @Override
            public void run() {
                if (enabled && (m_internalMap != null)) {
                    handleMapOnRotate();
                } else if (m_compassButton != null) {
                    m_compassButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    // Starts or stops the rendering of the (my-)location button.
    private void enableMyLocationButton(final boolean enabled) {
        // Visibility changes only when it differs; a relayout is requested on show because
        // layoutMyLocationButton places only visible buttons.
        post(new Runnable() {
            @Override
            public void run() {
                if (m_myLocationButton != null) {
                    int currVisibility = m_myLocationButton.getVisibility();
                    int visibility = (enabled ? View.VISIBLE : View.INVISIBLE);
                    if (currVisibility != visibility) {
                        m_myLocationButton.setVisibility(visibility);
                        if (enabled) {
                            m_myLocationButton.requestLayout();
                        }
                    }
                }
            }
        });
    }

    // Starts or stops the rendering of the zoom-control.
    private void enableZoomControl(final boolean enabled) {
        post(new Runnable() {

            @Override
            public void run() {
                // The zoom-in button's visibility stands for both buttons.
                if (m_zoomInButton != null && m_zoomOutButton != null) {
                    int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
                    int currVisibility = m_zoomInButton.getVisibility();
                    if (visibility != currVisibility) {
                        m_zoomInButton.setVisibility(visibility);
                        m_zoomOutButton.setVisibility(visibility);
                        if (enabled) {
                            m_zoomInButton.requestLayout();
                            m_zoomOutButton.requestLayout();
                        }
                    }
                    if (enabled) {
                        // Runs whenever the control is enabled, even if it was already visible, so
                        // the enabled states follow the current zoom limits.
                        handleMapZoomLevelChanged();
                    }
                }
            }
        });
    }

    // Shows or hides the venue floor controls
    private void enableVenueControl(final boolean enabled) {
        post(new Runnable() {

            @Override
            public void run() {
                // The label's visibility stands for the whole venue group; its text is updated on
                // every call.
                if (m_venueFloorUpButton != null && m_venueFloorDownButton != null && m_venueFloor != null) {
                    int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
                    int currentVisible = m_venueFloor.getVisibility();
                    if (visibility != currentVisible) {

                        m_venueFloorUpButton.setVisibility(visibility);
                        m_venueFloorDownButton.setVisibility(visibility);
                        m_venueFloor.setVisibility(visibility);

                        if (enabled) {
                            m_venueFloorUpButton.requestLayout();
                            m_venueFloorDownButton.requestLayout();
                            m_venueFloor.requestLayout();
                        }
                    }
                    m_venueFloor.setText(Integer.toString(m_level));
                }
            }
        });
    }

    /**
     * Enables each button by the zoom limits. Example: min 2, max 20, level 20 disables zoom-in
     * and enables zoom-out. It calls setEnabled directly, so the button alpha is not changed here.
     */
    private void handleMapZoomLevelChanged() {
        if (isZoomControlEnabled() && getMap() != null && m_internalMap != null && m_zoomInButton != null
                && m_zoomOutButton != null) {
            float maxZoomLevel = getMap().getMaxZoomLevel();
            float minZoomLevel = getMap().getMinZoomLevel();
            double currLevel = m_internalMap.getZoomLevel();
            m_zoomInButton.setEnabled(currLevel < maxZoomLevel);
            m_zoomOutButton.setEnabled(currLevel > minZoomLevel);
        }
    }

    /**
     * Animates back to north bearing while keeping target, tilt and zoom, then posts a fade-out of
     * the compass.
     */
    private void handleCompassButtonOnClick() {
        if (m_map != null) {
            CameraPosition cp = m_map.getCameraPosition();
            if (cp != null) {
                m_map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().bearing(
                        MapView.NORTH_BEARING).target(cp.target).tilt(cp.tilt).zoom(cp.zoom).build()));
            }
            post(new Runnable() {
                @Override
                public void run() {
                    toggleCompassButtonVisibility(false);
                }
            });
        }
    }

    private void handleMyLocationButtonOnClick() {
        if (m_map != null) {
            // A true result from the GoogleMap handler skips the default behaviour below.
            boolean skip = m_map.handleOnMyLocationButtonClick();
            // Default behaviour: with my-location on and a known fix, the camera animates to that
            // position at ZOOM_LEVEL_MY_LOCATION, keeping bearing and tilt.
            if (!skip && m_map.isMyLocationEnabled()) {
                Location location = m_map.getMyLocation();
                if (location != null && m_internalMap != null) {
                    CameraPosition cp = m_map.getCameraPosition();
                    if (cp != null) {
                        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                        m_map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().bearing(
                                cp.bearing).target(target).tilt(cp.tilt).zoom(MapView.ZOOM_LEVEL_MY_LOCATION).build()));
                    }
                }
            }
        }
    }

    private boolean isCompassEnabled() {
        // Without options the compass counts as disabled; isZoomControlEnabled below follows the
        // same rule.
        return m_mapOptions != null ? m_mapOptions.getCompassEnabled() : false;
    }

    private boolean isZoomControlEnabled() {
        return m_mapOptions != null ? m_mapOptions.getZoomControlsEnabled() : false;
    }

    @SuppressLint("NewApi")
    private void toggleCompassButtonVisibility(final boolean newVisibility) {

        if (m_compassButton != null) {

            // Below Honeycomb there is no view alpha animation, so visibility is toggled directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                m_compassButton.setVisibility(newVisibility ? View.VISIBLE : View.INVISIBLE);
            } else {

                // Show: alpha set to 0, made visible, then faded in after 500 / 16 = 31 ms. Hide:
                // fades out after a 500 ms delay.
                float newAlpha = (newVisibility ? 1.0f : 0.0f);

                if (newVisibility) {
                    m_compassButton.setAlpha(0.0f);
                    m_compassButton.setVisibility(View.VISIBLE);
                }

                m_compassButton.animate().alpha(newAlpha).setDuration(COMPASS_BUTTON_ANIMATION_DURATION)
                        .setStartDelay(newVisibility ? (COMPASS_BUTTON_ANIMATION_DURATION / 16)
                                : COMPASS_BUTTON_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After a fade-out the button becomes INVISIBLE; once invisible,
                                // the view no longer receives touches.
                                if (!newVisibility && m_compassButton != null) {
                                    m_compassButton.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        });
            }
        }
    }

    /**
     * m_lastBearingRegistered starts at -1, so the first call counts as a change; enableCompass
     * runs only on a change or when forced.
     */
    private void refreshCompass(boolean force) {
        if (m_internalMap != null) {
            float currBearing = m_internalMap.getOrientation();
            boolean changed = false;
            if (currBearing != m_lastBearingRegistered) {
                changed = true;
            }
            if (changed) {
                m_lastBearingRegistered = currBearing;
            }
            if (force || changed) {
                enableCompass(isCompassEnabled());
            }
        }
    }

    private void refreshZoomControl(boolean force) {
        if (m_internalMap != null) {
            // Zoom is compared as a float; the -1 start makes the first call count as a change.
            float currZoomLevel = (float) m_internalMap.getZoomLevel();
            boolean changed = false;
            if (currZoomLevel != m_lastZoomLevelRegistered) {
                changed = true;
            }
            if (changed) {
                m_lastZoomLevelRegistered = currZoomLevel;
            }
            if (force || changed) {
                enableZoomControl(isZoomControlEnabled());
            }
        }

    }

    private void refreshVenueControls() {
        if (m_internalMap != null) {
            refreshVenueOnScreen();
        }
    }

    /**
     * Venue controls have no change check and are re-evaluated on every call.
     */
    private void refreshUiControls(boolean force) {
        refreshCompass(force);
        refreshZoomControl(force);
        refreshVenueControls();
    }

    /**
     * The listener object is created once and kept. The first draw adds the event and transform
     * listeners, which needs the internal map to be attached; size changes refresh the controls
     * only after that first draw.
     */
    private void setSelfAsMapRenderListener() {
        if (m_mapRenderListener == null) {
            m_mapRenderListener = new MapRenderListener() {
                private boolean firstDrawHasOccured = false;

                @Override
                public void onDrawEnd(boolean invalidated, long renderTime) {
                    if (!firstDrawHasOccured) {
                        firstDrawHasOccured = true;
                        setSelfAsMapEventListener();
                        setSelfAsMapTransformListener();
                    }
                }

                @Override
                public void onSizeChanged(int width, int height) {
                    if (firstDrawHasOccured) {
                        refreshUiControls(true);
                    }
                }
            };
        }
        m_mapView.addRenderListener(m_mapRenderListener);
    }

    private void setSelfAsMapEventListener() {
        if (m_mapEventListener == null) {
            // Only pinch zoom does any work here; every boolean handler returns false.
            m_mapEventListener = new MapEventListener() {
                @Override
                public boolean onMapObjectsSelected(List<ViewObject> objects) {
                    return false;
                }

                @Override
                public boolean onTap(PointF p) {
                    return false;
                }

                @Override
                public boolean onDoubleTap(PointF p) {
                    return false;
                }

                @Override
                public void onMapAnimatingEnd() {
                }

                @Override
                public void onMapAnimatingStart() {
                }

                @Override
                public boolean onPinchZoom(float scaleFactor, PointF coordinate) {
                    // Not forced, so the zoom buttons are re-evaluated only if the zoom level
                    // actually changed.
                    refreshZoomControl(false);
                    return false;
                }

                @Override
                public boolean onTwoFingerTap(PointF p) {
                    return false;
                }

                @Override
                public void onMapMoveStart() {
                }

                @Override
                public void onMapMoveEnd(GeoCoordinate mapCenter) {
                }

                @Override
                public boolean onLongPressed(PointF p) {
                    return false;
                }

                @Override
                public void onMapSchemeSet() {
                }

                @Override
                public boolean onRotate(float f) {
                    return false;
                }

                @Override
                public boolean onTilt(float f) {
                    return false;
                }

                @Override
                public void onLongPressReleased() {
                }
            };
        }
        m_mapView.addMapEventListener(m_mapEventListener);
    }

    /**
     * Tests the internal map's reported size rather than this view's; it is false while no
     * internal map is attached.
     */
    private class MapHasSizeCondition implements MapEvent.Condition {
        private final MapView m_mapView;

        public MapHasSizeCondition(MapView mapView) {
            m_mapView = mapView;
        }

        @Override
        public boolean test() {
            boolean ret = false;
            if (m_mapView != null) {
                final Map map = m_mapView.getMapImpl();
                if (map != null) {
                    if (map.getWidth() != 0 && map.getHeight() != 0) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * On transform start the animating flag is set and the compass runnable is posted; it reposts
     * itself about every 30 ms while the flag is set, so the compass turns along with the map. On
     * end the pending run is removed, the flag cleared and the controls refreshed without forcing.
     */
    private void setSelfAsMapTransformListener() {
        if (m_mapTransformListener == null) {
            m_mapTransformListener = new MapTransformListener() {
                @Override
                public void onMapTransformStart() {
                    // compareAndSet leaves the flag unchanged if it is already set.
                    m_mapAnimating.compareAndSet(false, true);
                    post(m_compassControlAnimRunnable);
                }

                @Override
                public void onMapTransformEnd(MapState mapState) {
                    removeCallbacks(m_compassControlAnimRunnable);
                    m_mapAnimating.compareAndSet(true, false);
                    refreshUiControls(false);
                }
            };
        }

        // Needs m_internalMap to be non-null; it is called from the first draw, after the map is
        // attached.
        m_internalMap.addMapTransformListener(m_mapTransformListener);
    }

    /**
     * A nonzero orientation shows the compass and rotates its image by 360 minus the orientation
     * around its center; example: orientation 90 gives a 270 degree rotation. At north the image
     * matrix is reset, and the button is left visible.
     */
    private void handleMapOnRotate() {
        if (isCompassEnabled() && m_internalMap != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (m_internalMap != null) {
                        float newOrientation = m_internalMap.getOrientation();
                        if (newOrientation != NORTH_BEARING) {
                            if (m_compassButton.getVisibility() != View.VISIBLE) {
                                toggleCompassButtonVisibility(true);
                                m_compassButton.requestLayout();
                            }
                            Matrix matrix = new Matrix();
                            matrix.setRotate(360 - m_internalMap.getOrientation(), m_compassButtonWidth / 2,
                                    m_compassButtonHeight / 2);
                            m_compassButton.setImageMatrix(matrix);
                        } else if (m_compassButton.getVisibility() == View.VISIBLE && newOrientation == NORTH_BEARING) {
                            Matrix imageMatrix = new Matrix();
                            imageMatrix.reset();
                            m_compassButton.setImageMatrix(imageMatrix);
                        }
                    }
                }
            });
        }
    }

    /**
     * Kept at null until addZoomButtons creates them; several methods check for null before using
     * them.
     */
    private ImageButton m_zoomInButton = null, m_zoomOutButton = null;

    /**
     * Top-left corner of the padded area. It is laid out only while visible, so a newly shown
     * compass relies on requestLayout.
     */
    private void layoutCompassControl(boolean changed, int left, int top, int right, int bottom, int marginSize) {
        final int buttonTop = top + marginSize, buttonLeft = left + marginSize, buttonRight = buttonLeft
                + m_compassButtonWidth, buttonBottom = buttonTop + m_compassButtonHeight;
        if (m_compassButton != null && m_compassButton.getVisibility() == View.VISIBLE) {
            m_compassButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
        }
    }

    /**
     * Zoom-out sits at the bottom-right and zoom-in sits above it with a divider between. Example:
     * bottom 800, margin 10, height 48, divider 2 give zoom-out 742 to 790 and zoom-in 692 to 740.
     * A button is laid out again only when its bounds differ, whether or not it is visible.
     */
    private void layoutZoomControl(boolean changed, int left, int top, int right, int bottom, int marginSize) {
        int buttonRight, buttonLeft, buttonBottom, buttonTop;
        if (m_zoomOutButton != null && m_zoomInButton != null) {
            buttonRight = right - marginSize;
            buttonLeft = buttonRight - ZOOM_CONTROL_WIDTH;
            buttonBottom = bottom - marginSize;
            buttonTop = buttonBottom - ZOOM_CONTROL_HEIGHT;
            if (m_zoomOutButton != null && (m_zoomOutButton.getTop() != buttonTop
                    || m_zoomOutButton.getLeft() != buttonLeft || m_zoomOutButton.getRight() != buttonRight || m_zoomOutButton
                        .getBottom() != buttonBottom)) {
                m_zoomOutButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
            }
            buttonBottom = bottom - marginSize - ZOOM_CONTROL_DIVIDER_HEIGHT - ZOOM_CONTROL_HEIGHT;
            buttonTop = buttonBottom - ZOOM_CONTROL_HEIGHT;
            if (m_zoomInButton != null
                    && (m_zoomInButton.getTop() != buttonTop || m_zoomInButton.getLeft() != buttonLeft
                            || m_zoomInButton.getRight() != buttonRight || m_zoomInButton.getBottom() != buttonBottom)) {
                m_zoomInButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
            }
        }
    }

    /**
     * Top-right corner of the padded area, at the drawable's intrinsic size, and only while
     * visible.
     */
    private void layoutMyLocationButton(boolean changed, int left, int top, int right, int bottom, int marginSize) {
        final int buttonTop = top + marginSize, buttonRight = right - marginSize, buttonLeft = buttonRight
                - m_myLocationButtonWidth, buttonBottom = buttonTop + m_myLocationButtonHeight;
        if (m_myLocationButton != null && m_myLocationButton.getVisibility() == View.VISIBLE
                && (m_myLocationButton.getTop() != buttonTop || m_myLocationButton.getLeft() != buttonLeft
                        || m_myLocationButton.getRight() != buttonRight || m_myLocationButton.getBottom() != buttonBottom)) {
            m_myLocationButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);
        }
    }

    /**
     * Scales the venue images by padded height over a reference (800 portrait, 400 landscape),
     * capped at 1. Example: landscape height 300 gives 0.75, so an 80x60 image becomes 60x45. Up
     * button, label of m_venueFontHeight, and down button stack downward from the top-right, all
     * at the same width.
     */
    private void layoutVenueControls(boolean changed, int left, int top, int right, int bottom, int marginSize) {

        // Do the layout only if the venue controls are shown
        if (m_venueFloor != null && m_venueFloor.getVisibility() == View.VISIBLE) {

            int height, width;

            int orientation = getResources().getConfiguration().orientation;
            float refHeight = REF_HEIGHT;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                refHeight = REF_WIDTH;
            }

            float zoom = (bottom - top) / refHeight;

            if (zoom > 1) {
                zoom = 1;
            }

            width = (int) (m_venueButtonImageWidth * zoom);
            height = (int) (m_venueButtonImageHeight * zoom);

            int buttonTop = top + marginSize, buttonBottom = buttonTop + height, buttonLeft = right - width
                    - marginSize, buttonRight = right - marginSize;

            m_venueFloorUpButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

            buttonTop = buttonBottom;
            buttonBottom = buttonTop + m_venueFontHeight;
            buttonLeft = right - width - marginSize;
            buttonRight = right - marginSize;

            m_venueFloor.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

            buttonTop = buttonBottom;
            buttonBottom = buttonTop + height;

            m_venueFloorDownButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

        }

    }

    /**
     * Predicts the new level as the current one ±1; if that reaches a limit the pressed button is
     * disabled, and the other button is always enabled. Example: max 20, current 19.5, zoom in
     * gives 20.5, which disables zoom-in. The camera then animates by one step.
     */
    private void handleZoomButtonOnClick(boolean zoomIn) {
        if (getMap() != null) {
            float maxZoomLevel = getMap().getMaxZoomLevel();
            float minZoomLevel = getMap().getMinZoomLevel();
            float currentZoomLevel = getMap().getCameraPosition().zoom;
            float newZoomLevel = (zoomIn ? ZOOM_LEVEL_JUMP_INTERVAL : -ZOOM_LEVEL_JUMP_INTERVAL) + currentZoomLevel;
            if (zoomIn) {
                if (newZoomLevel >= maxZoomLevel) {
                    this.setButtonEnabled(m_zoomInButton, false);
                }
                this.setButtonEnabled(m_zoomOutButton, true);
            } else {
                if (newZoomLevel <= minZoomLevel) {
                    this.setButtonEnabled(m_zoomOutButton, false);
                }
                this.setButtonEnabled(m_zoomInButton, true);
            }
            if (zoomIn) {
                getMap().animateCamera(CameraUpdateFactory.zoomIn());
            } else {
                getMap().animateCamera(CameraUpdateFactory.zoomOut());
            }
        }
    }

    /**
     * Changes the floor first, then shows the floor the engine reports back.
     */
    private void handleVenueButtonClicked(boolean up) {

        if (up) {
            this.up();
        } else {
            this.down();
        }

        m_venueFloor.setText(Integer.toString(m_level));
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button.isEnabled() != enabled) {
            button.setEnabled(enabled);
            // Full alpha 255 when enabled and 136 when disabled; nothing changes if the state is
            // already right.
            button.setAlpha(enabled ? 255 : 136);
        }
    }

    /**
     * Stores the choice in the options, so setGestures applies it again on the next attach, then
     * applies it to the engine gesture handler if there is one.
     */
    final void rotateGesturesEnabled(boolean enabled) {
        m_mapOptions.rotateGesturesEnabled(enabled);
        if (getMapGesture() != null) {
            getMapGesture().setRotateEnabled(enabled);
        }
    }

    final void scrollGesturesEnabled(boolean enabled) {
        m_mapOptions.scrollGesturesEnabled(enabled);
        if (getMapGesture() != null) {
            // Scrolling also controls kinetic flick, so a disabled scroll gesture leaves no fling.
            getMapGesture().setPanningEnabled(enabled);
            getMapGesture().setKineticFlickEnabled(enabled);
        }
    }

    final void tiltGesturesEnabled(boolean enabled) {
        m_mapOptions.tiltGesturesEnabled(enabled);
        if (getMapGesture() != null) {
            getMapGesture().setTiltEnabled(enabled);
        }
    }

    final void zoomGesturesEnabled(boolean enabled) {
        m_mapOptions.zoomGesturesEnabled(enabled);
        if (getMapGesture() != null) {
            // Zoom gestures cover both pinch and double tap.
            getMapGesture().setPinchEnabled(enabled);
            getMapGesture().setDoubleTapEnabled(enabled);
        }
    }

    final void compassEnabled(boolean enabled) {
        // Acts only on a change, then forces a compass refresh so the new setting takes effect
        // even though the bearing did not change.
        if (enabled != m_mapOptions.getCompassEnabled()) {
            m_mapOptions.compassEnabled(enabled);
            refreshCompass(true);
        }
    }

    final void zoomControlsEnabled(boolean enabled) {
        // Acts only on a change, then forces a refresh so the button visibility follows even at an
        // unchanged zoom.
        if (enabled != m_mapOptions.getZoomControlsEnabled()) {
            m_mapOptions.zoomControlsEnabled(enabled);
            refreshZoomControl(true);
        }

    }

    final boolean getZoomControlsEnabled() {
        return m_mapOptions.getZoomControlsEnabled();
    }

    final boolean getZoomGesturesEnabled() {
        return m_mapOptions.getZoomGesturesEnabled();
    }

    final boolean getTiltGesturesEnabled() {
        return m_mapOptions.getTiltGesturesEnabled();
    }

    final boolean getScrollGesturesEnabled() {
        return m_mapOptions.getScrollGesturesEnabled();
    }

    final boolean getRotateGesturesEnabled() {
        return m_mapOptions.getRotateGesturesEnabled();
    }

    final boolean getCompassEnabled() {
        return m_mapOptions.getCompassEnabled();
    }

    /**
     * The button is shown only when an internal map is attached, the button is requested, and the
     * my-location layer is on.
     */
    final void myLocationButtonEnabled(boolean enabled) {
        if (m_internalMap != null) {
            if (enabled && m_map.isMyLocationEnabled()) {
                enableMyLocationButton(true);
            } else {
                enableMyLocationButton(false);
            }
        } else {
            enableMyLocationButton(false);
        }
    }

    /**
     * Switches the position indicator and its accuracy circle, then shows the button only when
     * both the layer and the UI setting allow it.
     */
    final void myLocationLayerEnabled(boolean enabled) {
        if (m_internalMap != null) {
            m_internalMap.getPositionIndicator().setVisible(enabled);
            m_internalMap.getPositionIndicator().setAccuracyIndicatorVisible(enabled);
        }
        if (enabled && m_map.getUiSettings().isMyLocationButtonEnabled()) {
            enableMyLocationButton(true);
        } else {
            enableMyLocationButton(false);
        }
    }

    /**
     * Returns the GoogleMapOptions associated with this map view.
     * @return Returns the GoogleMapOptions associated with this map view.
     * 
     */
    final GoogleMapOptions getMapOptions() {
        return m_mapOptions;
    }

    /**
     * Sets the GoogleMapOptions associated with this map view.
     * @param mapOptions Map options
     * 
     */
    final void setMapOptions(GoogleMapOptions mapOptions) {
        m_mapOptions = mapOptions;
    }

    /**
     * Static values loaded from resources by the first view and shared by every later one; -1
     * marks a value that is not loaded yet. The zoom control is square, so its height copies its
     * width.
     */
    private void retrieveDimensionConstants() {
        if (ZOOM_CONTROL_WIDTH == -1) {
            ZOOM_CONTROL_WIDTH = getResources().getDimensionPixelSize(R.dimen.ref_v2_zoom_button_height);
            ZOOM_CONTROL_HEIGHT = ZOOM_CONTROL_WIDTH;
        }

        if (UI_CONTROL_MARGIN == -1) {
            UI_CONTROL_MARGIN = getResources().getDimensionPixelSize(R.dimen.ref_v2_overlay_button_margin);
        }

        if (ZOOM_CONTROL_DIVIDER_HEIGHT == -1) {
            ZOOM_CONTROL_DIVIDER_HEIGHT = getResources().getDimensionPixelSize(R.dimen.ref_v2_zoom_button_divider_height);
        }
    }

    // Maps the map type to a map scheme: 2 satellite, 3 terrain, 4 hybrid, anything else normal.
    private void setMapScheme(int newMapType) {
        if (m_internalMap != null) {
            switch (newMapType) {
                case GoogleMap.MAP_TYPE_SATELLITE:
                    m_internalMap.setMapScheme("satellite.day");
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    m_internalMap.setMapScheme("terrain.day");
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    m_internalMap.setMapScheme("hybrid.day");
                    break;
                default:
                    m_internalMap.setMapScheme("normal.day");
                    break;
            }
        }

    }

    /**
     * Sets the map type for the map view associated with this map fragment.
     * @param newMapType the map type (MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE, etc, depending on the available map schemes
     * 
     */
    void setMapType(int newMapType) {
        // Acts only on a change. The options are updated even without an internal map;
        // attachMapToMapViewSetup applies the stored type later.
        if (m_mapOptions.getMapType() != newMapType) {
            m_mapOptions.mapType(newMapType);
            setMapScheme(newMapType);
        }
    }

    /**
     * Returns the map type for the map view associated with this map fragment.
     * @return the map type currently selected, or 0 if there are no map options
     * 
     */
    int getMapType() {
        // Without options this returns MAP_TYPE_NONE.
        return m_mapOptions != null ? m_mapOptions.getMapType() : GoogleMap.MAP_TYPE_NONE;
    }

    void setMapMarkerDragListener(MapMarkerDragListener listener) {
        m_mapView.setMapMarkerDragListener(listener);
    }

    // Shows or hides the venue map tiles and the venue controls
    public void setVenueState(boolean enable) {
        // Needs an attached internal map. Enabling also refreshes the venue controls; disabling
        // only hides them.
        m_internalMap.setVenueMapTilesVisible(enable);
        if (enable) {
            // Venue maps are hidden below VENUE_VISIBLE_ZOOM
            m_internalMap.setVenueMapHiddenZoomRange(0, VENUE_VISIBLE_ZOOM);
            refreshVenueOnScreen();
        } else {
            enableVenueControl(false);
        }
    }

    // Venue impl
    private VenueMaps m_venue;
    /**
     * Moves from NOT_LOADED to LOADING when coverage is requested, then to LOADED on success or
     * back to NOT_LOADED on failure.
     */
    private VenueMapState m_venues_state = VenueMapState.NOT_LOADED;

    enum VenueMapState {
        NOT_LOADED,
        LOADING,
        LOADED
    }

    // Venue cache
    private String m_currentVenue = "";
    // store floor level min max for current venue
    private int m_level, m_maxLevel = Integer.MAX_VALUE, m_minLevel = Integer.MIN_VALUE;
    private static final int VENUE_VISIBLE_ZOOM = 14; // Venue maps are only visible when zoomed beyond this level
    /**
     * Used both as the label's text size and in the label height computed in addVenueButtons.
     */
    private static final int VENUE_FONT_DPI = 30;

    // Venue listeners
    private VenueMapListener m_venueMapListener = new VenueMapListener() {
        // Coverage success triggers a refresh that may request a venue; a downloaded venue is
        // requested again, and onVenueGet sets the floor range.
        @Override
        public void onCoverageDownloaded(boolean success) {
            if (success) {
                m_venues_state = VenueMapState.LOADED;
                refreshVenueOnScreen();
            } else {
                m_venues_state = VenueMapState.NOT_LOADED;
            }
        }

        @Override
        public void onVenueDataDownloaded(VenueInfo venueId, boolean success) {
            if (success) {
                // After a successful download the venue is fetched again with this listener, which
                // leads to onVenueGet.
                m_venue.getVenue(venueId, this);
            }
        }

        @Override
        public void onVenueGet(Venue venue) {
            // A result that arrives after the map is detached is ignored.
            if (getMap() == null || getMap().getInternalMap() == null) {
                return;
            }
            // Levels are shifted so the ground level is 0. With 5 levels and ground level 1, the
            // range is -1 to 3; m_level starts at the ground level, 0.
            m_maxLevel = venue.getLevels().size() - venue.getGroundLevel() - 1;
            m_minLevel = 0 - venue.getGroundLevel();
            m_level = 0;
            getMap().getInternalMap().setVenueMapFloor(m_level);
            enableVenueControl(true);
        }
    };

    /**
     * Runs only when indoor maps are enabled, and loads the venue service lazily. Below
     * VENUE_VISIBLE_ZOOM the controls are hidden; otherwise venues in the visible box are looked
     * up, falling back to the map center when the box holds none.
     */
    private void refreshVenueOnScreen() {
        if (m_map == null || !m_map.isIndoorEnabled()) {
            return;
        }

        if (m_venue == null) {
            // initVenueMaps sets m_venue before it calls setVenueState, which calls back into this
            // method, so that nested call does not initialize again.
            initVenueMaps();
        }
        final Map map = m_internalMap;
        if (map.getZoomLevel() < VENUE_VISIBLE_ZOOM) {
            enableVenueControl(false);
        } else {
            GeoBoundingBox view = map.getBoundingBox();
            List<VenueInfo> venueInfoList = m_venue.getVenuesIn(view);
            if (venueInfoList.size() == 0) {
                venueInfoList = m_venue.getVenuesAt(map.getCenter());
            }

            // Show the venue controls only if there is exactly one venue in the current view
            if (venueInfoList.size() == 1) {
                VenueInfo id = venueInfoList.get(0);
                // An empty m_currentVenue means no venue is cached, so any named venue counts as
                // new.
                if (0 != m_currentVenue.compareTo(id.getName())) {
                    m_currentVenue = id.getName();
                    VenueRetrievalResult result = m_venue.getVenue(id, m_venueMapListener);
                    // A venue that needs a download is fetched, and the result comes back through
                    // m_venueMapListener.
                    if (result == VenueRetrievalResult.REQUIRES_DOWNLOAD) {
                        m_venue.downloadVenue(id, m_venueMapListener);
                    }
                } else {
                    // We still have the venue on display, but we may have been switching level and we might need to
                    // re-show the control
                    enableVenueControl(true);
                }
            } else {
                // With zero or several venues the cache is reset to its unbounded floor limits.
                enableVenueControl(false);
                m_currentVenue = "";
                m_maxLevel = Integer.MAX_VALUE;
                m_minLevel = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Moves one floor up, clamped at m_maxLevel, then takes back the floor the engine reports.
     * Example: max 3 at level 3 goes to 4, is clamped to 3, and the engine is set to 3.
     */
    private int up() {
        m_level++;
        m_level = Math.min(m_level, m_maxLevel);
        m_internalMap.setVenueMapFloor(m_level);
        // Just to get the current level
        m_level = getMap().getInternalMap().getVenueMapFloor();
        return m_level;
    }

    /**
     * Moves one floor down, clamped at m_minLevel; the engine's reported floor becomes the new
     * level.
     */
    private int down() {
        m_level--;
        m_level = Math.max(m_level, m_minLevel);
        m_internalMap.setVenueMapFloor(m_level);
        // Just to get the current level (may be limited at building max/min)
        m_level = m_internalMap.getVenueMapFloor();
        return m_level;
    }

    /**
     * Gets the venue service from the application context and turns venue tiles on. Coverage that
     * is already downloaded marks the state LOADED at once; otherwise a refresh is requested and
     * the state is LOADING until the listener answers.
     */
    private void initVenueMaps() {
        m_venue = VenueMaps.getVenueMaps(getContext().getApplicationContext());
        setVenueState(true);
        if (m_venues_state == VenueMapState.NOT_LOADED) {
            if (m_venue.coverageInformationDownloaded()) {
                m_venues_state = VenueMapState.LOADED;
            } else {
                m_venues_state = VenueMapState.LOADING;
                m_venue.refreshVenues(m_venueMapListener);
            }
        }
    }

    /**
     * Null while no map-loaded callback is pending.
     */
    private OnLoadedCallbackRunnable m_onLoadedCallbackRunnable;
    private Map m_internalMap = null;
    private com.here.android.mapping.MapView m_mapView = null;
    private GoogleMap m_map = null;
    private GoogleMapOptions m_mapOptions = null;

    private ImageButton m_compassButton = null;
    private int m_compassButtonWidth = 0, m_compassButtonHeight = 0;

    private ImageButton m_myLocationButton = null;
    private int m_myLocationButtonWidth = 0, m_myLocationButtonHeight = 0;

    private ImageButton m_venueFloorUpButton = null;
    private ImageButton m_venueFloorDownButton = null;
    private TextView m_venueFloor = null;
    private int m_venueFontHeight = 0;
    private int m_venueButtonImageWidth = 0;
    private int m_venueButtonImageHeight = 0;

    private MapRenderListener m_mapRenderListener = null;
    private MapEventListener m_mapEventListener = null;

    /**
     * Set while the map is transforming, and read by the compass runnable to decide whether to
     * post itself again.
     */
    private final AtomicBoolean m_mapAnimating = new AtomicBoolean(false);
    /**
     * Stays false until the factory reports success, and until then onResume and onPause only
     * adjust the counter on the next line.
     */
    private boolean m_mapFactoryInitialized = false;
    private int m_onResumeReachedBeforeFactoryInitCompletes = 0;

    /**
     * -1 marks nothing recorded yet, so the first refresh of each control counts as a change.
     */
    private float m_lastZoomLevelRegistered = -1;
    private float m_lastBearingRegistered = -1;

    private Runnable m_compassControlAnimRunnable = new Runnable() {

        // Integer division gives 30 ms between compass updates.
        private static final long CONTROL_REFRESH_RATE = 1000 / 33;

        @Override
        public void run() {
            refreshCompass(false);
            if (m_mapAnimating.get()) {
                // Stops posting itself once the transform-end listener clears the animating flag.
                postDelayed(m_compassControlAnimRunnable, CONTROL_REFRESH_RATE);
            }
        }
    };

    /**
     * Pending snapshot requests; takeSnapshot and m_snapshotRunnable both touch it only while
     * locked on the list.
     */
    private List<SnapshotRequest> m_snapshotRequests = new ArrayList<SnapshotRequest>();

    /**
     * Reads the engine view's first child as a TextureView; if it is some other view type, the
     * engine-bitmap path is used instead. When the texture is not yet available, the whole run is
     * retried after 50 ms.
     */
    private Runnable m_snapshotRunnable = new Runnable() {
        final static int MAX_ATTEMPTS = 5;
        @SuppressLint("NewApi")
        @Override
        public void run() {
            boolean use_map_async = false;
            boolean retry = false;
            if (!use_map_async) {
                /*
                 * The bitmap is read from the map's TextureView if it has one; otherwise the map engine is used.
                 */
                View child = m_mapView.getChildAt(0);
                TextureView tv = null;
                try {
                    // A child of another view type throws ClassCastException here, which selects
                    // the engine path.
                    tv = (TextureView) child;
                } catch (ClassCastException ex) {
                    use_map_async = true;
                }
                if (tv != null) {
                    if (!tv.isAvailable()) {
                        postDelayed(m_snapshotRunnable, 50);
                        return;
                    }
                    synchronized (m_snapshotRequests) {
                        for (Iterator<SnapshotRequest> it = m_snapshotRequests.iterator(); it.hasNext();) {
                            SnapshotRequest r = it.next();
                            boolean failed = false;
                            // Without a caller bitmap, or one of the wrong size, a new bitmap is
                            // taken from the TextureView; otherwise the texture is copied into the
                            // caller's bitmap.
                            if (r.m_bmp == null || r.m_bmp.getWidth() != tv.getWidth()
                                    || r.m_bmp.getHeight() != tv.getHeight()) {
                                try {
                                    r.m_bmp = tv.getBitmap();
                                    if (r.m_bmp == null) {
                                        failed = true;
                                    }
                                } catch (IllegalStateException ex) {
                                    failed = true;
                                }
                            } else {
                                try {
                                    tv.getBitmap(r.m_bmp);
                                } catch (IllegalStateException ex) {
                                    failed = true;
                                }
                            }
                            // A failed read counts one attempt and is retried while under
                            // MAX_ATTEMPTS; on the fifth failure the callback gets whatever m_bmp
                            // holds, which may be null.
                            if (failed) {
                                r.m_attempt++;
                                /*
                                 * Attempt up to MAX_ATTEMPTS times.
                                 */
                                if (r.m_attempt < MAX_ATTEMPTS) {
                                    retry = true;
                                    continue;
                                } else {
                                    r.m_cb.onSnapshotReady(r.m_bmp);
                                    it.remove();
                                    continue;
                                }
                            }
                            r.m_cb.onSnapshotReady(r.m_bmp);
                            it.remove();
                        }
                    }
                }
            }
            if (use_map_async) {
                /*
                 * We need to use Map Engine's callback.
                 */
                synchronized (m_snapshotRequests) {
                    // Each request goes to requestBitmapFromMap and the list is emptied at once;
                    // results arrive through SnapshotRequest.onGetBitmapCompleted.
                    for (SnapshotRequest r : m_snapshotRequests) {
                        requestBitmapFromMap(r);
                    }
                    m_snapshotRequests.clear();
                }
            }
            // One retry post per run covers every request still in the list.
            if (retry) {
                postDelayed(m_snapshotRunnable, 50);
            }
        }
    };

    /**
     * Kept in a field so onDestroy can remove it from an internal map that outlives this view.
     */
    MapTransformListener m_mapTransformListener = null;

    /**
     * Only an orientation of exactly 0 counts as north, because the comparisons are float
     * equality.
     */
    private static final float NORTH_BEARING = 0;

    /**
     * Reference heights for venue control scaling: portrait uses 800 and landscape uses 400.
     */
    private static final float REF_HEIGHT = 800.0f;
    private static final float REF_WIDTH = 400.0f;

    private static final float ZOOM_LEVEL_JUMP_INTERVAL = 1;
    /**
     * Zoom level used when the my-location button centers the camera on the current fix.
     */
    private static final float ZOOM_LEVEL_MY_LOCATION = 15;

    /**
     * Fade length in milliseconds; it is also the delay before a fade-out starts.
     */
    private static final int COMPASS_BUTTON_ANIMATION_DURATION = 500;

    /**
     * Keys are prefixed with the class name so they do not clash with other entries in the same
     * Bundle.
     */
    private static final String INSTANCE_STATE_KEY = MapView.class.getName() + ".InstanceState.Key";
    private static final String CAMERA_POSITION_KEY = MapView.class.getName() + ".CameraPosition.Key";
    private static final String MY_LOCATION_ENABLED_KEY = MapView.class.getName() + ".MyLocationEnabled.Key";

    /**
     * Static sentinels at -1, filled once by retrieveDimensionConstants and shared by every
     * instance.
     */
    private static int ZOOM_CONTROL_WIDTH = -1;
    private static int ZOOM_CONTROL_HEIGHT = -1;
    private static int UI_CONTROL_MARGIN = -1;
    private static int ZOOM_CONTROL_DIVIDER_HEIGHT = -1;
}
