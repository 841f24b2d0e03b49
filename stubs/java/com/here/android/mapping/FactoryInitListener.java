// Stand-in for the HERE SDK, which cannot be had here: a plain replacement with only what the map library calls.
package com.here.android.mapping;

public interface FactoryInitListener {
	void onFactoryInitializationCompleted(InitError error);
}
