/*
 * Adapts a map engine's positioning manager to a listener-based location client. connect
 * initializes the map factory asynchronously; success posts onConnected to each registered
 * callback and starts positioning, and any other init result posts onConnectionFailed instead.
 * Each position update is converted to an Android Location, cached as the last location and posted
 * to every location listener on the Handler chosen when it registered, while PendingIntent
 * requests are wrapped in listeners that send the location as an intent extra. No connection flag
 * is kept: isConnected only checks whether the map factory has an engine. Geofence calls validate
 * their arguments and the connection, then answer at once with status 1000.
 */
package com.nokia.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.here.android.common.GeoCoordinate;
import com.here.android.common.GeoPosition;
import com.here.android.common.LocationMethod;
import com.here.android.common.LocationStatus;
import com.here.android.common.PositionListener;
import com.here.android.common.PositioningManager;
import com.here.android.mapping.FactoryInitListener;
import com.here.android.mapping.InitError;
import com.here.android.mapping.MapFactory;
import com.nokia.android.gms.common.ConnectionResult;
import com.nokia.android.gms.common.GooglePlayServicesClient;
import com.nokia.android.gms.maps.model.MapEvent;
import com.nokia.android.gms.maps.model.MapEventQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    /**
     * Extra key under which PendingIntent callbacks receive the Location.
     */
    public static final String KEY_LOCATION_CHANGED = "com.nokia.android.gms.location.LOCATION";
    public static final String KEY_MOCK_LOCATION = "mockLocation";

    /**
     * Bundle extra read by the static intent helpers; the error code and transition flag sit
     * inside it under the keys below.
     */
    private static final String INTENT_DATA_KEY = LocationClient.class.getName() + ".IntentData";
    private static final String ERROR_CODE_KEY = "LocationErrorCode";

    private static final String TRANSITION_FLAG_KEY = "TransitionFlag";

    /**
     * Maps each location listener to the Handler it is called on; also the lock guarding both this
     * map and the last-location cache.
     */
    private final HashMap<LocationListener, Handler> m_locationListeners = new HashMap<LocationListener, Handler>();
    /**
     * Most recent converted update, written under the m_locationListeners lock; getLastLocation
     * prefers it over querying the positioning manager.
     */
    private Location m_lastLocation;
    private final HashMap<GooglePlayServicesClient.ConnectionCallbacks, Handler> m_connectionCallbacks = new HashMap<GooglePlayServicesClient.ConnectionCallbacks, Handler>();
    private final HashMap<GooglePlayServicesClient.OnConnectionFailedListener, Handler> m_onConnectionFailedListeners = new HashMap<GooglePlayServicesClient.OnConnectionFailedListener, Handler>();
    /**
     * Links each callback PendingIntent to the wrapper listener made for it, so
     * removeLocationUpdates(PendingIntent) can find and drop that wrapper.
     */
    private final HashMap<PendingIntent, LocationListener> m_pendingIntentListeners = new HashMap<PendingIntent, LocationListener>();
    /**
     * One listener instance shared with the positioning manager; setPositionManagerEnabled adds
     * and removes this same object.
     */
    private PositionListener m_PositioningListener = new PositionListener() {
        @Override
        public void onPositionUpdated(LocationMethod method, GeoPosition geoPos) {
            // Each update is converted and fanned out; fix-status changes are ignored.
            onMyLocationChanged(getMyLocation(geoPos, method));
        }

        @Override
        public void onPositionFixChanged(LocationMethod method, LocationStatus status) {
        }
    };
    private Context m_context;

    /**
     * Every Handler created during registration binds to the Looper of the thread running this
     * constructor.
     */
    public LocationClient(Context context,
            ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        registerConnectionCallbacks(connectionCallbacks);
        registerConnectionFailedListener(connectionFailedListener);
        // Set after registration but before connect or any PendingIntent send can use it.
        m_context = context;
    }

    /**
     * Posting instead of calling directly makes each listener run on its own Handler's thread;
     * holding the lock keeps registration changes from overlapping the iteration.
     */
    private void onMyLocationChanged(final Location location) {
        synchronized (m_locationListeners) {
            m_lastLocation = location;
            for (final Map.Entry<LocationListener, Handler> entry : m_locationListeners
                    .entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        // The entry is captured, so the posted Runnable still reaches this
                        // listener even if it is removed before the Runnable runs.
                        entry.getKey().onLocationChanged(location);
                    }
                });
            }
        }
    }

    /**
     * Checks in order: null or empty list, null listener, then connection. On success each
     * geofence's request id is echoed back at once with status 1000; pendingIntent is not
     * consulted.
     */
    public void addGeofences(List<Geofence> geofences,
            PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {

        if (geofences == null || geofences.size() == 0) {
            throw new IllegalArgumentException();
        } else if (listener == null) {
            throw new NullPointerException();
        } else if (!isConnected()) {
            throw new IllegalStateException();
        } else {
            String[] requests = new String[geofences.size()];
            for (int i = 0; i < geofences.size(); i++) {
                requests[i] = geofences.get(i).getRequestId();
            }
            listener.onAddGeofencesResult(1000, requests);
        }
    }

    /**
     * Returns -1 when the intent has no data bundle or the bundle lacks an error code.
     */
    public static int getErrorCode(Intent intent) {
        final Bundle intentData = intent.getBundleExtra(INTENT_DATA_KEY);
        if (intentData != null) {
            return intentData.getInt(ERROR_CODE_KEY, -1);
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when the intent has no data bundle or the bundle lacks a transition flag.
     */
    public static int getGeofenceTransition(Intent intent) {
        final Bundle intentData = intent.getBundleExtra(INTENT_DATA_KEY);
        if (intentData != null) {
            return intentData.getInt(TRANSITION_FLAG_KEY, -1);
        } else {
            return -1;
        }
    }

    /**
     * Returns null whatever the intent holds.
     */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        @SuppressWarnings("unused")
        final Bundle intentData = intent.getBundleExtra(INTENT_DATA_KEY);
        return null;
    }

    /**
     * False when there is no data bundle. Otherwise true for any code but -1 (none) or 0 (success).
     */
    public static boolean hasError(Intent intent) {
        boolean ret = false;
        final Bundle intentData = intent.getBundleExtra(INTENT_DATA_KEY);
        if (intentData != null) {
            final int ec = intentData.getInt(ERROR_CODE_KEY, -1);
            ret = (ec != -1 && ec != 0);
        }
        return ret;
    }

    /**
     * Same checks in the same order as addGeofences, then copies the given ids into an array and
     * reports them with status 1000.
     */
    public void removeGeofences(List<String> geofenceRequestIds,
            OnRemoveGeofencesResultListener listener) {
        if (geofenceRequestIds == null || geofenceRequestIds.size() == 0) {
            throw new IllegalArgumentException();
        } else if (listener == null) {
            throw new NullPointerException();
        } else if (!isConnected()) {
            throw new IllegalStateException();
        } else {
            String[] requests = new String[geofenceRequestIds.size()];
            for (int i = 0; i < geofenceRequestIds.size(); i++) {
                requests[i] = geofenceRequestIds.get(i);
            }
            listener.onRemoveGeofencesByRequestIdsResult(
                    1000, requests);
        }
    }

    /**
     * A null intent or listener throws before the connection check; on success the same intent is
     * reported back with status 1000.
     */
    public void removeGeofences(PendingIntent pendingIntent,
            OnRemoveGeofencesResultListener listener) {
        if (listener == null || pendingIntent == null) {
            throw new NullPointerException();
        } else if (!isConnected()) {
            throw new IllegalStateException();
        } else {
            listener.onRemoveGeofencesByPendingIntentResult(
                    1000, pendingIntent);
        }
    }

    public void setMockLocation(Location mockLocation) {}

    public void setMockMode(boolean isMockMode) {}

    public void requestLocationUpdates(final LocationRequest request,
            final PendingIntent callbackIntent) {
        // Only one wrapper per PendingIntent; calling again with an intent already registered
        // changes nothing.
        if (!m_pendingIntentListeners.containsKey(callbackIntent)) {
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // A fresh Intent is filled in for each update and carries the location under
                    // KEY_LOCATION_CHANGED.
                    Intent intent = new Intent();
                    intent.putExtra(KEY_LOCATION_CHANGED, location);
                    try {
                        // CanceledException is swallowed, so the wrapper stays registered after
                        // its intent is cancelled.
                        callbackIntent.send(m_context, 0, intent);
                    } catch (PendingIntent.CanceledException e) {
                    }

                }
            };
            m_pendingIntentListeners.put(callbackIntent, locationListener);
            // Goes through the public overload, so the wrapper runs on a Handler bound to the
            // thread calling this method.
            requestLocationUpdates(request, locationListener);
        }

    }

    public void requestLocationUpdates(final LocationRequest request,
            final LocationListener listener) {
        // Callbacks go to a Handler on the calling thread's Looper.
        requestLocationUpdates(request, listener, new Handler());
    }

    /**
     * The request's settings are not consulted, so every listener receives every update. Enabling
     * positioning is posted to the map event queue instead of being done inline, and each call
     * posts another enable.
     */
    private void requestLocationUpdates(final LocationRequest request,
            final LocationListener listener, Handler handler) {
        synchronized (m_locationListeners) {
            m_locationListeners.put(listener, handler);
        }
        MapEventQueue.getInstance().post(new MapEvent() {
            @Override
            public void run(Object arg, com.here.android.restricted.mapping.Map map) {
                setPositionManagerEnabled(true);
            }
        });
    }

    public void requestLocationUpdates(final LocationRequest request,
            final LocationListener listener, final Looper looper) {
        requestLocationUpdates(request, listener, new Handler(looper));
    }

    /**
     * Registering the same callback again replaces its Handler with one on the current thread.
     */
    @Override
    public void registerConnectionCallbacks(
            final ConnectionCallbacks listener) {
        synchronized (m_connectionCallbacks) {
            m_connectionCallbacks.put(listener, new Handler());
        }
        // When already connected, onConnected is posted at once so a callback registered late
        // still learns of the connection.
        if (isConnected()) {
            Handler handler = m_connectionCallbacks.get(listener);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected(null);
                }
            });
        }
    }

    @Override
    public void registerConnectionFailedListener(
            final OnConnectionFailedListener listener) {
        synchronized (m_onConnectionFailedListeners) {
            m_onConnectionFailedListeners.put(listener, new Handler());
        }
    }

    /**
     * Stops delivery to this listener only; the positioning manager is not stopped here.
     */
    public void removeLocationUpdates(
            final LocationListener locationListener) {
        synchronized (m_locationListeners) {
            m_locationListeners.remove(locationListener);
        }
    }

    @Override
    public void unregisterConnectionCallbacks(
            ConnectionCallbacks connectionCallbacks) {
        synchronized (m_connectionCallbacks) {
            m_connectionCallbacks.remove(connectionCallbacks);
        }
    }

    @Override
    public void unregisterConnectionFailedListener(
            final OnConnectionFailedListener onConnectionFailedListener) {
        synchronized (m_onConnectionFailedListeners) {
            m_onConnectionFailedListeners.remove(onConnectionFailedListener);
        }
    }

    /**
     * Unknown intents are ignored; otherwise the wrapper is removed from delivery first and then
     * the mapping is dropped.
     */
    public void removeLocationUpdates(PendingIntent callbackIntent) {
        if (m_pendingIntentListeners.containsKey(callbackIntent)) {

            LocationListener locationListener = m_pendingIntentListeners
                    .get(callbackIntent);

            removeLocationUpdates(locationListener);
            m_pendingIntentListeners.remove(callbackIntent);
        }
    }

    @Override
    public void connect() {
        // When an engine already exists, nothing happens and no callback is posted again.
        if (!isConnected()) {
            MapFactory.initFactory(m_context, new FactoryInitListener() {
                @Override
                public void onFactoryInitializationCompleted(final InitError error) {

                    // Only InitError.NONE counts as success; every other error posts
                    // onConnectionFailed with a ConnectionResult built from code 3 and no
                    // resolution.
                    if (error == InitError.NONE) {
                        for (final Map.Entry<GooglePlayServicesClient.ConnectionCallbacks, Handler> entry : m_connectionCallbacks
                                .entrySet()) {
                            entry.getValue().post(new Runnable() {
                                @Override
                                public void run() {
                                    entry.getKey().onConnected(null);
                                }
                            });
                        }
                        // Positioning starts only after initialization succeeds, because
                        // setPositionManagerEnabled fetches the positioning manager from the
                        // factory.
                        setPositionManagerEnabled(true);
                    } else {
                        for (final Map.Entry<GooglePlayServicesClient.OnConnectionFailedListener, Handler> entry : m_onConnectionFailedListeners
                                .entrySet()) {
                            entry.getValue().post(new Runnable() {
                                @Override
                                public void run() {
                                    entry.getKey().onConnectionFailed(
                                            new ConnectionResult(
                                                    3,
                                                    null));
                                }
                            });
                        }
                    }

                }
            });
        }
    }

    @Override
    public void disconnect() {
        // Posts onDisconnected to each callback and stops positioning; connection state still
        // comes only from the map engine, which this method does not release directly.
        if (isConnected()) {
            for (final Map.Entry<GooglePlayServicesClient.ConnectionCallbacks, Handler> entry : m_connectionCallbacks
                    .entrySet()) {
                entry.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onDisconnected();
                    }
                });
            }
            setPositionManagerEnabled(false);

        }
    }

    @Override
    public boolean isConnected() {
        // True whenever the map factory holds an engine.
        return MapFactory.getMapEngine() != null;
    }

    /**
     * Prefers the cached update; otherwise, only when an engine exists, queries the positioning
     * manager and converts a valid position. Returns null when there is no engine or the position
     * is missing or invalid.
     */
    public Location getLastLocation() {
        Location location;
        if (m_lastLocation != null) {
            location = m_lastLocation;
        } else {

            GeoPosition geoPos = null;
            PositioningManager positioningManager = null;
            if (MapFactory.getMapEngine() != null) {
                positioningManager = MapFactory.getPositioningManager();
                geoPos = positioningManager.getPosition();
            }

            if (geoPos != null && geoPos.isValid()) {
                location = getMyLocation(geoPos,
                        positioningManager.getLocationMethod());
            } else {
                location = null;
            }
        }

        return location;
    }

    /**
     * Needs the factory to supply a positioning manager. Enabling adds the shared listener and
     * starts GPS_NETWORK positioning; disabling removes it and stops positioning.
     */
    private void setPositionManagerEnabled(boolean enable) {
        PositioningManager positioningManager = MapFactory
                .getPositioningManager();
        if (enable) {
            positioningManager.addPositionListener(m_PositioningListener);
            positioningManager.start(LocationMethod.GPS_NETWORK);
        } else {
            positioningManager.removePositionListener(m_PositioningListener);
            positioningManager.stop();
        }
    }

    private Location getMyLocation(GeoPosition geoPos, LocationMethod method) {

        String methodString;

        // GPS and NETWORK map to the matching Android provider constants; any other method falls
        // to the default branch.
        switch (method) {
        case GPS:
            methodString = LocationManager.GPS_PROVIDER;
            break;
        case NETWORK:
            methodString = LocationManager.NETWORK_PROVIDER;
            break;
        default:
            methodString = "";
            break;
        }
        final Location loc = new Location(methodString);
        GeoCoordinate geoCoord = geoPos.getCoordinate();
        loc.setLatitude(geoCoord.getLatitude());
        loc.setLongitude(geoCoord.getLongitude());
        loc.setAltitude(geoCoord.getAltitude());
        // 1.0737418E09 marks an unknown value
        float bearing = (float) geoPos.getHeading();
        // A sentinel heading or speed leaves that field unset on the Location, so hasBearing or
        // hasSpeed stays false.
        if (bearing != 1.0737418E09F)
            loc.setBearing(bearing);
        float speed = (float) geoPos.getSpeed();
        if (speed != 1.0737418E09F)
            loc.setSpeed(speed);
        // Accuracy is the mean of latitude and longitude accuracy
        double latAcc = geoPos.getLatitudeAccuracy();
        double lngAcc = geoPos.getLongitudeAccuracy();
        // Set only when both values are real; for example, 10 and 30 give an accuracy of 20, while
        // a sentinel in either leaves accuracy unset.
        if (latAcc != 1.073741824E09 && lngAcc != 1.073741824E09)
            loc.setAccuracy((float) (latAcc + lngAcc) / 2);
        return loc;
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks connectionCallbacks) {
        // Checks registration by key only; the stored Handler plays no part.
        return m_connectionCallbacks.containsKey(connectionCallbacks);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener onConnectionFailedListener) {
        return m_onConnectionFailedListeners.containsKey(onConnectionFailedListener);
    }

    // Nested Types
    public interface OnAddGeofencesResultListener {
        public void onAddGeofencesResult(int statusCode, String[] fenceRequestIds);
    }

    /**
     * Receives removal results: one method for removal by PendingIntent, the other for removal by
     * request ids.
     */
    public interface OnRemoveGeofencesResultListener {
        public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
        public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] fenceRequestIds);
    }
}
