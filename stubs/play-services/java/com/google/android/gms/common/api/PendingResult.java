/*
 * Stand-in for Google Play Services' location API, written from this project's calls; see README.
 * The stand-in completes its calls at once, so a result is already there when a callback is set.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
