/*
 * Gets the device's GCM registration id, reusing the token stored in VoipPrefs when one is
 * present. Otherwise it registers on a background thread with the sender id from the app
 * configuration. Results reach a RegIdReceiveListener, with the nested exceptions marking no
 * connection or failed registration. checkPlayServices reports whether Google Play services are
 * usable.
 */
package com.zalrotia.sdk.voip;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.io.IOException;

public class Gcm {
    private static GoogleCloudMessaging gcm;

    public static class GCMNotRegistry extends Exception{
        public GCMNotRegistry() {
            super("Can't registry app on GCM service");
        }

    }

    public static class GCMNoInternetException extends Exception{
        public GCMNoInternetException() {
            super("No Internet connection");
        }

    }

    public interface RegIdReceiveListener {
        public void onSuccess(String regId);

        public void onError(Throwable throwable);
    }

    /**
     * key for access to store GCM Token to application storage
     */
    private static final String PREF_GCM_TOKEN = "GCM_TOKEN";

    /**
     * The no-connection and stored-token paths call the listener at once on the caller's thread; a
     * fresh registration calls it on the main looper. The assert only runs when assertions are
     * enabled.
     */
    public static void getRegId(final Context context, final RegIdReceiveListener listener) {
        assert listener != null;
        if (!CommonUtils.isHasInternetConnection(context)) {
            listener.onError(new GCMNoInternetException());
            return;
        }

        String regId = VoipController.getPrefs().getGcmToken();
        if (regId != null) {
            listener.onSuccess(regId);
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (gcm == null)
                        gcm = GoogleCloudMessaging.getInstance(context);
                    String gcmSenderId = CommonSingleton.getInstance().getLvgConf().getGCMSenderId();
                    // Blocks on the network; the token is stored before onSuccess so that later
                    // calls take the cached path, and an IOException is reported as
                    // GCMNotRegistry.
                    final String gcmToken = gcm.register(gcmSenderId);
                    VoipController.getPrefs().setGcmToken(gcmToken);

                    // deliver the result on the main thread
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(gcmToken);
                        }
                    });
                } catch (IOException e) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new GCMNotRegistry());
                        }
                    });
                }
            }
        }).start();
    }

    public static boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Any other code, such as services missing or needing an update, gives false.
        return code == ConnectionResult.SUCCESS;
    }
}
