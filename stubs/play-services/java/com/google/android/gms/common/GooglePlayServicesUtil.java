/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * The stand-in device has Play Services installed.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
