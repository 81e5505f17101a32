// Stand-in for the Twilio Client library: only the members this project calls. The connection
// keeps its state; no listener callback is made.
package com.twilio.client;

import java.util.Map;

/**
 * One call made by Device.connect.
 */
public class Connection {

    public enum State {
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    private final Map<String, String> params;
    private final ConnectionListener listener;
    private volatile State state = State.PENDING;
    private volatile boolean muted;

    Connection(Map<String, String> params, ConnectionListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    /**
     * Safe from any thread and more than once.
     */
    public void disconnect() {
        state = State.DISCONNECTED;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
