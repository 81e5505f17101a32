/*
 * Builds a Cognito caching credentials provider for an identity pool, turning the region name into
 * a Regions value with Regions.fromName.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class AWSUtils {


    public static CognitoCachingCredentialsProvider getCognitoCashingCredentialsProvider (Context context, String identityPoolId, String providerRegion) {
        return new CognitoCachingCredentialsProvider(context, identityPoolId, Regions.fromName(providerRegion));
    }

}
