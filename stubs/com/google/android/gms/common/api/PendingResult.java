// Stand-in for Google Play services: only the members this project calls.
package com.google.android.gms.common.api;

/**
 * A result that arrives later, delivered to the callback on the main looper.
 */
public interface PendingResult<R> {
    void setResultCallback(ResultCallback<? super R> callback);
}
