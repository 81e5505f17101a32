// Stand-in for Google Play services: only the members this project calls.
package com.google.android.gms.common.api;

/**
 * Outcome of an API call; codes 0 and below are successes, as in CommonStatusCodes.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
