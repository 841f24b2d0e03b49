package com.syverix.l1info.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

/**
 * Finds the browser that serves Custom Tabs, and keeps the app alive while a tab shows.
 */
public class CustomTabsHelper {

	private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

	/**
	 * The package of the default browser if it serves Custom Tabs, else of the first browser that
	 * does, else null.
	 */
	public static String getPackageNameToUse(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		ResolveInfo defaultInfo = pm.resolveActivity(browserIntent, 0);
		String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null
			? defaultInfo.activityInfo.packageName : null;
		String first = null;
		for (ResolveInfo info : pm.queryIntentActivities(browserIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
			if (pm.resolveService(serviceIntent, 0) != null) {
				if (packageName.equals(defaultPackage)) return packageName;
				if (first == null) first = packageName;
			}
		}
		return first;
	}

	/**
	 * Asks the browser to bind KeepAliveService while the tab shows.
	 */
	public static void addKeepAliveExtra(Context context, Intent intent) {
		Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
		intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
	}
}
