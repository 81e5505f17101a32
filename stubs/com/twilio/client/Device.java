// Stand-in for the Twilio Client library (a telephony service that cannot be had here): only the members this
// project calls. A capability token here is the address of the call it allows, as the stand-in API server issues
// it in its dials; connecting POSTs to that address and hanging up DELETEs it, which is how the server learns that
// its call was answered or ended (the real service does the same through the vendor's voice URL). No audio flows.
package com.twilio.client;

import java.util.Map;

/**
 * A client endpoint created from a capability token.
 */
public class Device
{
    /** Error code reported to onStopListening for a missing token. */
    static final int ERROR_INVALID_TOKEN = 31000;

    final String capabilityToken;
    private final DeviceListener listener;
    private Connection connection;

    Device(String capabilityToken, DeviceListener listener)
    {
        this.capabilityToken = capabilityToken;
        this.listener = listener;
    }

    void listen()
    {
        final boolean valid = capabilityToken != null && !capabilityToken.isEmpty();
        Twilio.main().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (valid)
                {
                    listener.onStartListening(Device.this);
                } else
                {
                    listener.onStopListening(Device.this, ERROR_INVALID_TOKEN, "Capability token is missing");
                }
            }
        });
    }

    /**
     * Connects to the call the token names; params may be null. The listener hears onConnecting, then onConnected
     * once the other end took the call, or onDisconnected with an error when it did not.
     */
    public synchronized Connection connect(Map<String, String> params, ConnectionListener listener)
    {
        connection = new Connection(capabilityToken, params, listener);
        connection.open();
        return connection;
    }

    /**
     * Hangs up any live connection, then reports onStopListening on the main looper.
     */
    public void release()
    {
        Connection live;
        synchronized (this)
        {
            live = connection;
            connection = null;
        }
        if (live != null)
        {
            live.disconnect();
        }
        Twilio.main().post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onStopListening(Device.this);
            }
        });
    }
}
