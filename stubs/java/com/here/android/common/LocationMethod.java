// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.common;

public enum LocationMethod {
	GPS, NETWORK, GPS_NETWORK, NONE
}
