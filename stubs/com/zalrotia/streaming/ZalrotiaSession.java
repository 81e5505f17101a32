// Stand-in for the Zalrotia streaming library: only the members this project calls. Settings are
// stored; camera, preview, encoding and recording are not implemented yet (a later issue), so the
// start/stop methods do nothing and no callback is fired.
package com.zalrotia.streaming;

import android.content.Context;
import android.hardware.Camera;

import com.zalrotia.streaming.audio.AudioConfiguration;
import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;
import com.zalrotia.streaming.video.VideoTrack;

import java.io.IOException;

/**
 * One camera session with one video track, built by SessionCreator.
 */
public class ZalrotiaSession {

    /**
     * Session events. onSessionError reasons: 0 camera in use, 1 configuration not supported,
     * 2 storage not ready, 3 no flash, 4 invalid surface, 5 stop silently, 6 other.
     */
    public interface Callback {
        void onBitrateUpdate(long bitrate);

        void onSessionError(int reason, int streamType, Exception e);

        void onPreviewStarted();

        void onSessionConfigured();

        void onSessionStarted();

        void onSessionStopped();
    }

    private final Context context;
    private final int videoEncoder;
    private final int audioEncoder;
    private final SurfaceView surfaceView;
    private final VideoTrack videoTrack = new VideoTrack();
    private volatile int previewOrientation;
    private volatile Callback callback;
    private volatile AudioConfiguration audioQuality;
    private volatile boolean flash;

    ZalrotiaSession(Context context, int videoEncoder, int audioEncoder, SurfaceView surfaceView,
                    int previewOrientation, Callback callback) {
        this.context = context;
        this.videoEncoder = videoEncoder;
        this.audioEncoder = audioEncoder;
        this.surfaceView = surfaceView;
        this.previewOrientation = previewOrientation;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing for now.
     */
    public void syncConfigure() throws IOException {
    }

    /**
     * Does nothing for now.
     */
    public void syncStart() throws IOException {
    }

    /**
     * Does nothing for now.
     */
    public void syncStop() {
    }

    /**
     * Does nothing for now.
     */
    public void syncStartPreview() {
    }

    /**
     * Does nothing for now.
     */
    public void syncStopPreview() {
    }

    public void setPreviewOrientation(int previewOrientation) {
        this.previewOrientation = previewOrientation;
    }

    /**
     * Always false for now: nothing is ever started.
     */
    public boolean isStreaming() {
        return false;
    }

    /**
     * null for now: no camera is opened yet.
     */
    public Camera getHardwareCamera() {
        return null;
    }

    public boolean getFlashSate() {
        return flash;
    }

    /**
     * Only stored for now; there is no camera to apply it to.
     */
    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /**
     * The same track for the whole life of the session.
     */
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    /**
     * Stored on the video track, where getVideoQuality() returns it.
     */
    public void setVideoQuality(VideoConfiguration videoQuality) {
        videoTrack.setVideoQuality(videoQuality);
    }

    public void setAudioQuality(AudioConfiguration audioQuality) {
        this.audioQuality = audioQuality;
    }
}
