/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
