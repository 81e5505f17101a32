// Stand-in for the Twilio Client library: only the members this project calls. The device keeps
// its state; no listener callback is made.
package com.twilio.client;

import java.util.Map;

/**
 * A client endpoint created from a capability token.
 */
public class Device {
    private final String capabilityToken;
    private final DeviceListener listener;
    private volatile boolean released;

    Device(String capabilityToken, DeviceListener listener) {
        this.capabilityToken = capabilityToken;
        this.listener = listener;
    }

    /**
     * params may be null.
     */
    public Connection connect(Map<String, String> params, ConnectionListener listener) {
        return new Connection(params, listener);
    }

    public void release() {
        released = true;
    }
}
