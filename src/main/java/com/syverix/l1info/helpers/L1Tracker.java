package com.syverix.l1info.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Writes the tracked screens, events and exceptions to the Android log. Never throws: it is called
 * from catch blocks, receivers and every thread.
 */
public class L1Tracker {

	private static final String TAG = "L1Tracker";

	public static void startTracker(Context context, Activity activity) {
		log("start " + activity);
	}

	public static void stopTracker(Context context, Activity activity) {
		log("stop " + activity);
	}

	public static void trackEvent(Context context, String action, String category, String label, Long value) {
		log("event " + category + "/" + action + "/" + label + (value != null ? "/" + value : ""));
	}

	public static void trackException(Context context, Throwable t) {
		try {
			Log.w(TAG, "exception", t);
		} catch (Throwable ignored) {
		}
	}

	private static void log(String message) {
		try {
			Log.i(TAG, message);
		} catch (Throwable ignored) {
		}
	}
}
