/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
