// Stand-in for Google Play services App Invites: only the members this project calls.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {

    private AppInviteReferral() {
    }

    /**
     * The intent's data string, or null when the intent or its data is missing.
     */
    public static String getDeepLink(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }
}
