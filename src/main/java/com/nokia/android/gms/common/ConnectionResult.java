package com.nokia.android.gms.common;

import android.app.PendingIntent;

/**
 * The outcome of a failed connection: its status code and an optional way to resolve it.
 */
public final class ConnectionResult {
    private final int m_statusCode;
    private final PendingIntent m_resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        m_statusCode = statusCode;
        m_resolution = resolution;
    }
}
