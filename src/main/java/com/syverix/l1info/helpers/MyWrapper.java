/*
 * Static helpers over platform calls: the widget host category, network state, DOM text content,
 * bitmap drawables, the device's shared libraries, list scrolling and removing RelativeLayout
 * rules. They keep no state, and each method stands alone.
 */
package com.syverix.l1info.helpers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.w3c.dom.Node;

/**
 * Static helpers around platform calls that need a given API level or a system service.
 */
public class MyWrapper {

	/**
	 * The shared library the HERE map runtime installs on the devices that carry it.
	 */
	static final String HERE_LIBRARY = "com.here.android";

	public static boolean isKeyguardWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
		// The default of -1 when the option is missing never matches the keyguard category, so the
		// answer is false in that case.
		return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
			-1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
	}

	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean haveWifiConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only an active, connected network of type Wi-Fi counts; mobile or other network types
		// give false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getTextContent(Node node) {
		// getTextContent joins the text of the node and all of its descendants.
		return node.getTextContent();
	}

	public static Drawable newBitmapDrawable(Resources resources, Bitmap bitmap) {
		return new BitmapDrawable(resources, bitmap);
	}

	/**
	 * Whether the device carries the HERE map runtime, as its package manager lists it.
	 */
	public static boolean hasHere(Context context) {
		String[] libraries = context.getPackageManager().getSystemSharedLibraryNames();
		// The platform can return null instead of an array, which counts as not having the library
		// named by HERE_LIBRARY.
		return libraries != null && Arrays.asList(libraries).contains(HERE_LIBRARY);
	}

	public static void scrollTo(ListView list, int position) {
		// The scroll is animated, not a jump to the position.
		list.smoothScrollToPosition(position);
	}

	public static RelativeLayout.LayoutParams removeRelativeLayoutParamsRule(RelativeLayout.LayoutParams lp, int verb) {
		// The same params object is changed in place and returned, so callers can chain the call.
		lp.removeRule(verb);
		return lp;
	}
}
