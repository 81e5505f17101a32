// Stand-in for the Zalrotia streaming library: only the members this project calls.
package com.zalrotia.streaming;

import android.content.Context;

import com.zalrotia.streaming.surfacehandler.SurfaceView;

/**
 * Process-wide session builder. Settings persist between build() calls, so a caller that sets only
 * some of them gets the rest from earlier calls.
 */
public class SessionCreator {
    private static final SessionCreator INSTANCE = new SessionCreator();

    private Context context;
    private int videoEncoder;
    private int audioEncoder;
    private SurfaceView surfaceView;
    private int previewOrientation;
    private ZalrotiaSession.Callback callback;

    public static SessionCreator getInstance() {
        return INSTANCE;
    }

    public synchronized SessionCreator setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * 1 = H.264.
     */
    public synchronized SessionCreator setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
        return this;
    }

    /**
     * 0 = no audio, 5 = AAC.
     */
    public synchronized SessionCreator setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
        return this;
    }

    public synchronized SessionCreator setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public synchronized SessionCreator setPreviewOrientation(int previewOrientation) {
        this.previewOrientation = previewOrientation;
        return this;
    }

    public synchronized SessionCreator setCallback(ZalrotiaSession.Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * A new session carrying the current settings.
     */
    public synchronized ZalrotiaSession build() {
        return new ZalrotiaSession(context, videoEncoder, audioEncoder, surfaceView,
                previewOrientation, callback);
    }
}
