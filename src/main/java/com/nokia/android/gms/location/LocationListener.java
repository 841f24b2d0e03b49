package com.nokia.android.gms.location;

import android.location.Location;

/**
 * Receives the locations requested from a LocationClient.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
