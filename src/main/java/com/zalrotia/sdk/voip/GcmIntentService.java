package com.zalrotia.sdk.voip;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.models.VoipAudio;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles GCM pushes forwarded by GcmBroadcastReceiver. Every path ends by releasing that
 * receiver's wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        String action = intent.getAction();

        if (ACTION_C2DM_RECEIVE.equals(action)) {
            Bundle extras = intent.getExtras();
            // The push's "alert" text is stored for the notification that may follow.
            VoipController.getPrefs().setNotificationMessage(extras.getString("alert"));
            // Requests audio for the stored hash asynchronously. The returned audio is not used
            // here.
            Rest.getVoipApi().getAudio(VoipController.getPrefs().getAudioUuidHash(), new Callback<VoipAudio>() {
                @Override
                public void success(VoipAudio voipAudio, Response response) {
                    // Release the wake lock provided by the WakefulBroadcastReceiver.
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                }

                @Override
                public void failure(RetrofitError error) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                }
            });

            // The notification is shown only while the app is in the background. The wake lock
            // is released by the audio request's callbacks, once the request has ended.
            if (!CommonSingleton.getInstance().isInForeground()) {
                VoipController.showNotification();
            }
        } else {

            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
