// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

public enum InitError {
	NONE, USAGE_EXPIRED, MODEL_NOT_SUPPORTED, DEVICE_NOT_SUPPORTED, MISSING_APP_CREDENTIAL, DISK_CACHE_LOCKED,
	FILE_RW_ERROR, BUSY
}
