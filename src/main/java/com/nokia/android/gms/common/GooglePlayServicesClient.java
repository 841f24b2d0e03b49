/*
 * Contract for a client that connects to and disconnects from a service and reports the outcome to
 * listeners it registers: ConnectionCallbacks hear about connects and disconnects, and
 * OnConnectionFailedListener receives a ConnectionResult when connecting fails.
 */
package com.nokia.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects to the location service and reports it to its listeners.
 */
public interface GooglePlayServicesClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        /**
         * The result carries the failure's status code and an optional PendingIntent that may
         * resolve it.
         */
        void onConnectionFailed(ConnectionResult result);
    }

    void connect();

    void disconnect();

    boolean isConnected();

    void registerConnectionCallbacks(ConnectionCallbacks listener);

    void registerConnectionFailedListener(OnConnectionFailedListener listener);

    void unregisterConnectionCallbacks(ConnectionCallbacks listener);

    void unregisterConnectionFailedListener(OnConnectionFailedListener listener);

    /**
     * Answers whether this listener object is currently registered.
     */
    boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener);

    boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener);
}
