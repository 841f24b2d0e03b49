/*
 * Returns fixed answers whatever the context: a constant license string and availability result 0.
 */
package com.nokia.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "";
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
