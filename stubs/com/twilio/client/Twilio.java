// Stand-in for the Twilio Client library (a telephony service that cannot be had here): only the members this
// project calls. Initialisation always succeeds; a device connects its calls to the address its capability token
// names (see Device), and every callback comes on the main looper, as the library's do.
package com.twilio.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: initialize once, then create devices from capability tokens.
 */
public class Twilio
{

    public interface InitListener
    {
        void onInitialized();

        void onError(Exception e);
    }

    /**
     * Every listener is kept for the life of the process, as the library keeps them, so a listener that acts in
     * finalize() is never collected.
     */
    private static final List<InitListener> sInitListeners = new ArrayList<InitListener>();

    private static volatile boolean sInitialized;

    /** Where every callback of this library runs. */
    static Handler main()
    {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Completes asynchronously: onInitialized() runs on the main looper.
     */
    public static void initialize(Context context, final InitListener listener)
    {
        synchronized (sInitListeners)
        {
            sInitListeners.add(listener);
        }
        main().post(new Runnable()
        {
            @Override
            public void run()
            {
                sInitialized = true;
                listener.onInitialized();
            }
        });
    }

    public static boolean isInitialized()
    {
        return sInitialized;
    }

    /**
     * Returns the device at once; it reports onStartListening on the main looper, or onStopListening with an error
     * when the token is missing.
     */
    public static Device createDevice(String capabilityToken, DeviceListener listener)
    {
        final Device device = new Device(capabilityToken, listener);
        device.listen();
        return device;
    }
}
