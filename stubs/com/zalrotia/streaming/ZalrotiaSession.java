// Stand-in for the Zalrotia streaming library: only the members this project calls. The session
// opens the device camera for the preview and keeps its latest preview frame, which ClientRTSP
// sends; the speed-test mode (MEDIACODEC_BUFFER_TEST) uses synthetic frames and no camera.
// Encoding and recording to a file are not done here.
package com.zalrotia.streaming;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streaming.audio.AudioConfiguration;
import com.zalrotia.streaming.exceptions.ConfNotSupportedException;
import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;
import com.zalrotia.streaming.video.VideoTrack;

import java.io.IOException;
import java.util.List;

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
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int previewOrientation;
    private volatile Callback callback;
    private volatile AudioConfiguration audioQuality;
    private volatile boolean flash;
    private volatile Camera camera;
    private volatile byte[] frame;
    private volatile boolean started;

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
     * The settings take effect at the next start, so this is safe while streaming.
     */
    public void syncConfigure() throws IOException {
        Callback c = callback;
        if (c != null) {
            c.onSessionConfigured();
        }
    }

    /**
     * Marks the session started; onSessionStarted fires once per start.
     */
    public void syncStart() throws IOException {
        if (started) {
            return;
        }
        started = true;
        Callback c = callback;
        if (c != null) {
            c.onSessionStarted();
        }
    }

    /**
     * Ends a started session; onSessionStopped fires once per start, however often this is called.
     */
    public void syncStop() {
        if (!started) {
            return;
        }
        started = false;
        Callback c = callback;
        if (c != null) {
            c.onSessionStopped();
        }
    }

    /**
     * Opens the back camera (id 0) on the surface and starts its preview. Throws
     * ConfNotSupportedException when the device has no camera; a camera that cannot be opened is
     * reported as session error 0.
     */
    public synchronized void syncStartPreview() {
        if (camera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            throw new ConfNotSupportedException();
        }
        try {
            Camera opened = Camera.open(0);
            Camera.Parameters parameters = opened.getParameters();
            VideoConfiguration quality = videoTrack.getVideoQuality();
            Camera.Size size = quality == null ? null : closestSize(parameters.getSupportedPreviewSizes(),
                    quality.getStreamConfiguration().width, quality.getStreamConfiguration().height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                opened.setParameters(parameters);
            }
            opened.setDisplayOrientation(previewOrientation);
            if (surfaceView != null) {
                opened.setPreviewDisplay(surfaceView.getHolder());
            }
            opened.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    frame = data;
                }
            });
            opened.startPreview();
            camera = opened;
        } catch (IOException | RuntimeException e) {
            error(e instanceof IOException ? 4 : 0, e);
            return;
        }
        Callback c = callback;
        if (c != null) {
            c.onPreviewStarted();
        }
    }

    /**
     * Stops the preview and releases the camera; does nothing when no camera is open.
     */
    public synchronized void syncStopPreview() {
        Camera opened = camera;
        camera = null;
        frame = null;
        if (opened != null) {
            opened.setPreviewCallback(null);
            opened.stopPreview();
            opened.release();
        }
    }

    public void setPreviewOrientation(int previewOrientation) {
        this.previewOrientation = previewOrientation;
    }

    /**
     * True from syncStart until syncStop.
     */
    public boolean isStreaming() {
        return started;
    }

    /**
     * The camera opened by syncStartPreview, or null when the preview is not running.
     */
    public Camera getHardwareCamera() {
        return camera;
    }

    public boolean getFlashSate() {
        return flash;
    }

    /**
     * Turns the camera's torch on or off. Throws RuntimeException when there is no open camera
     * or it has no torch.
     */
    public synchronized void setFlash(boolean flash) {
        Camera opened = camera;
        if (opened == null) {
            throw new RuntimeException("No camera open");
        }
        Camera.Parameters parameters = opened.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            throw new RuntimeException("Camera has no flash");
        }
        parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        opened.setParameters(parameters);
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

    /**
     * The data of the next frame to send: the latest camera preview frame, or for the speed test
     * a synthetic frame. null while no frame is there yet.
     */
    public byte[] nextFrame(int count) {
        if (videoTrack.getStreamingMethod() == ZalrotiaStream.Mode.MEDIACODEC_BUFFER_TEST) {
            byte[] data = new byte[64 * 1024];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 31 + count);
            }
            return data;
        }
        return frame;
    }

    /**
     * Reports a session error to the callback on the main looper.
     */
    void error(final int reason, final Exception e) {
        final Callback c = callback;
        if (c != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    c.onSessionError(reason, 0, e);
                }
            });
        }
    }

    /**
     * Reports the bitrate measured on the wire to the callback on the main looper.
     */
    public void bitrate(final long bitsPerSecond) {
        final Callback c = callback;
        if (c != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    c.onBitrateUpdate(bitsPerSecond);
                }
            });
        }
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - width * height)
                        < Math.abs(best.width * best.height - width * height)) {
                    best = size;
                }
            }
        }
        return best;
    }
}
