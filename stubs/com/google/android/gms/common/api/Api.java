// Stand-in for Google Play services: only the members this project calls (the type, as the value
// passed to GoogleApiClient.Builder.addApi).
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with.
 */
public final class Api {
}
