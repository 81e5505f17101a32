// Stand-in for the Twilio Client library: only the members this project calls.
package com.twilio.client;

public interface ConnectionListener {
    void onConnecting(Connection connection);

    void onConnected(Connection connection);

    void onDisconnected(Connection connection);

    void onDisconnected(Connection connection, int errorCode, String errorMessage);
}
