// Stand-in for the Twilio Client library (a telephony service that cannot be had here): only the members this
// project calls. The connection reaches the address its device's token names over HTTP (see Device) on its own
// thread and reports each change of state on the main looper.
package com.twilio.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One call made by Device.connect.
 */
public class Connection
{

    public enum State
    {
        PENDING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /** Error code reported to onDisconnected when the other end cannot be reached or refuses the call. */
    static final int ERROR_CONNECTION = 31002;
    private static final int TIMEOUT_MS = 5000;

    private final String address;
    private final Map<String, String> params;
    private final ConnectionListener listener;
    private volatile State state = State.PENDING;
    private volatile boolean muted;

    Connection(String address, Map<String, String> params, ConnectionListener listener)
    {
        this.address = address;
        this.params = params;
        this.listener = listener;
    }

    public State getState()
    {
        return state;
    }

    void open()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                report(State.CONNECTING, 0, null);
                try
                {
                    // The call is one HTTP POST of the params, form-encoded, to the token's
                    // address. A 2xx status counts as answered, and any other status or an I/O
                    // failure ends the call with error 31002, whereas the library places calls
                    // through the Twilio service.
                    int status = request("POST", form());
                    if (status / 100 == 2)
                    {
                        report(State.CONNECTED, 0, null);
                    } else
                    {
                        report(State.DISCONNECTED, ERROR_CONNECTION, "Call refused: HTTP " + status);
                    }
                } catch (IOException e)
                {
                    report(State.DISCONNECTED, ERROR_CONNECTION, "Call not reached: " + e.getMessage());
                }
            }
        }, "Twilio connection").start();
    }

    /**
     * Safe from any thread and more than once: the first call hangs up and reports onDisconnected.
     */
    public void disconnect()
    {
        synchronized (this)
        {
            if (state == State.DISCONNECTED)
            {
                return;
            }
            state = State.DISCONNECTED;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Hanging up here is an HTTP DELETE of the token's address. A failure is
                    // ignored, and onDisconnected still follows.
                    request("DELETE", null);
                } catch (IOException e)
                {
                    // The other end is gone already; the call is over either way.
                }
                post(State.DISCONNECTED, 0, null);
            }
        }, "Twilio hang-up").start();
    }

    /**
     * Only stores the flag, since no audio flows here; the library mutes the microphone on the
     * call.
     */
    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }

    private void report(State next, int errorCode, String errorMessage)
    {
        synchronized (this)
        {
            if (state == State.DISCONNECTED)
            {
                return;
            }
            state = next;
        }
        post(next, errorCode, errorMessage);
    }

    private void post(final State next, final int errorCode, final String errorMessage)
    {
        Twilio.main().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (next == State.CONNECTING)
                {
                    listener.onConnecting(Connection.this);
                } else if (next == State.CONNECTED)
                {
                    listener.onConnected(Connection.this);
                } else if (errorMessage != null)
                {
                    listener.onDisconnected(Connection.this, errorCode, errorMessage);
                } else
                {
                    listener.onDisconnected(Connection.this);
                }
            }
        });
    }

    private String form() throws IOException
    {
        StringBuilder body = new StringBuilder();
        if (params != null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return body.toString();
    }

    private int request(String method, String form) throws IOException
    {
        HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
        try
        {
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setRequestMethod(method);
            if (form != null)
            {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = http.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            return http.getResponseCode();
        } finally
        {
            http.disconnect();
        }
    }
}
