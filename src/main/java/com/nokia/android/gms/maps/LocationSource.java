package com.nokia.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for the my-location layer, used instead of the built-in positioning.
 */
public interface LocationSource {

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
