// Stand-in for the Zalrotia streaming library: only the members this project calls. The client
// stores what it is given; RTSP networking comes with a later issue, so startStream does nothing
// and isStreaming() is always false.
package com.zalrotia.streaming.rtsp;

import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streaming.ZalrotiaSession;

/**
 * Publishes a session to an RTSP server at rtsp://host:port + stream path.
 */
public class ClientRTSP {

    /**
     * message: 1 connection failed, 3 wrong credentials, 4 connection lost, 5 benign.
     */
    public interface Callback {
        void onRtspUpdate(int message, Exception e);
    }

    public interface IOnStartStream {
        void start();
    }

    public interface IOnStopStream {
        void stop();
    }

    private volatile ZalrotiaSession session;
    private volatile String user;
    private volatile String password;
    private volatile String host;
    private volatile int port;
    private volatile String streamPath;
    private volatile Callback callback;

    public void setSession(ZalrotiaSession session) {
        this.session = session;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStreamPath(String streamPath) {
        this.streamPath = streamPath;
    }

    /**
     * Does nothing for now. listener may be null.
     */
    public void startStream(IOnStartStream listener) {
    }

    /**
     * Nothing is streaming, so there is nothing to stop: the listener (may be null) is called on
     * the main looper, as the real stop completes.
     */
    public void stopStream(final IOnStopStream listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.stop();
                }
            });
        }
    }

    /**
     * Always false for now.
     */
    public boolean isStreaming() {
        return false;
    }
}
