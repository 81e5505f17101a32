// Stand-in for Google Play services: only the members this project calls.
package com.google.android.gms.common;

/**
 * Result codes of Play services checks and connections.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
