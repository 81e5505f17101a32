/*
 * Routes each GCM RECEIVE intent to GcmIntentService as a wakeful service start, so the device
 * stays awake until the service calls completeWakefulIntent; other actions are logged and nothing
 * more.
 */
package com.zalrotia.sdk.voip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    public GcmBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GCM", "push received, intent=" + intent.getAction());
        if (GcmIntentService.ACTION_C2DM_RECEIVE.equals(intent.getAction())) {
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            // Marks the ordered broadcast as handled.
            setResultCode(Activity.RESULT_OK);
        }
    }
}
