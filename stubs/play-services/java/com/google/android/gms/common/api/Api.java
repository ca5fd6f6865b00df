/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * Names an API a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
