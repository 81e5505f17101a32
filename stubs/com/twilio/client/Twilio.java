// Stand-in for the Twilio Client library: only the members this project calls. Initialization
// always succeeds; devices and connections only keep their state (no voice service here).
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: initialize once, then create devices from capability tokens.
 */
public class Twilio {

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    /**
     * Every listener is kept for the life of the process, so a listener that acts in finalize()
     * is never collected.
     */
    private static final List<InitListener> sInitListeners = new ArrayList<InitListener>();

    private static volatile boolean sInitialized;

    /**
     * Completes asynchronously: onInitialized() runs on the main looper.
     */
    public static void initialize(Context context, final InitListener listener) {
        synchronized (sInitListeners) {
            sInitListeners.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sInitialized = true;
                listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return new Device(capabilityToken, listener);
    }
}
