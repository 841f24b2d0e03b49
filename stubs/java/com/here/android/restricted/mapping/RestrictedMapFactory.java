// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.restricted.mapping;

public final class RestrictedMapFactory {
	private RestrictedMapFactory() {
	}

	public static Map createMap() {
		return new Map();
	}
}
