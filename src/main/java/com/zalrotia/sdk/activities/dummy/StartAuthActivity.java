/*
 * Static start entry point taking an Activity; it returns without doing anything.
 */
package com.zalrotia.sdk.activities.dummy;

import android.app.Activity;

public class StartAuthActivity {
    public static void start(Activity activity) {
    }
}
