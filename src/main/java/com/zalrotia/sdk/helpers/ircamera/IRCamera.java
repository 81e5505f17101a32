package com.zalrotia.sdk.helpers.ircamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.Frame;
import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.RenderedImage;

import java.util.EnumSet;
import java.util.Set;

/**
 * Class for the IR (thermal) camera preview: finds the FLIR device, renders its frames and draws
 * them on a surface.
 */
public class IRCamera {

    /**
     * IR camera events.
     */
    public interface IRCameraEvents {
        void deviceReady();

        void deviceDestroyed();

        void frameReady(Bitmap frame);
    }

    /**
     * Set after the constructor, so it may still be null when the first events come.
     */
    public IRCameraEvents onCameraEvents;

    /**
     * The latest rendered frame, null before the first one. Every frame is a new bitmap that is
     * not touched again once published, so a reader may keep or recycle it.
     */
    public volatile Bitmap frameBitmap;

    private final Activity activity;
    private final SurfaceView surface;

    private Device device;
    private volatile FrameProcessor frameProcessor;
    private boolean previewRequested;
    private boolean streaming;

    private final Device.StreamDelegate streamDelegate = new Device.StreamDelegate() {
        @Override
        public void onFrameReceived(Frame frame) {
            FrameProcessor processor = frameProcessor;
            if (processor != null) {
                processor.processFrame(frame);
            }
        }
    };

    /**
     * Runs on the FrameProcessor render thread, which holds the processor's lock, so it must not
     * wait for this object's lock or for the main thread.
     */
    private final FrameProcessor.Delegate frameProcessorDelegate = new FrameProcessor.Delegate() {
        @Override
        public void onFrameProcessed(RenderedImage image) {
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null) {
                return;
            }
            // Drawn before it is published: a reader may recycle it afterwards.
            drawOnSurface(bitmap);
            frameBitmap = bitmap;
            IRCameraEvents events = onCameraEvents;
            if (events != null) {
                events.frameReady(bitmap);
            }
        }
    };

    private final Device.Delegate deviceDelegate = new Device.Delegate() {
        @Override
        public void onDeviceConnected(Device connectedDevice) {
            synchronized (IRCamera.this) {
                device = connectedDevice;
                streaming = false;
                if (previewRequested) {
                    startFrameStream();
                }
            }
            IRCameraEvents events = onCameraEvents;
            if (events != null) {
                events.deviceReady();
            }
        }

        @Override
        public void onDeviceDisconnected(Device disconnectedDevice) {
            synchronized (IRCamera.this) {
                if (disconnectedDevice != device) {
                    return;
                }
                device = null;
                streaming = false;
            }
            IRCameraEvents events = onCameraEvents;
            if (events != null) {
                events.deviceDestroyed();
            }
        }
    };

    /**
     * Starts looking for the device at once.
     *
     * @param activity The activity showing the preview.
     * @param surface  The surface the frames are drawn on.
     */
    public IRCamera(Activity activity, SurfaceView surface) {
        this.activity = activity;
        this.surface = surface;
        Device.startDiscovery(activity, deviceDelegate);
    }

    /**
     * Starts the preview with the given image type. The frame stream starts now if the device is
     * connected, otherwise when it connects. Calling it again while running only changes the type.
     */
    public synchronized void startPreview(RenderedImage.ImageType imageType) {
        Set<RenderedImage.ImageType> imageTypes = EnumSet.of(imageType);
        if (frameProcessor == null) {
            frameProcessor = new FrameProcessor(activity, frameProcessorDelegate, imageTypes);
        } else if (!frameProcessor.getImageTypes().equals(imageTypes)) {
            frameProcessor.setImageTypes(imageTypes);
        }
        previewRequested = true;
        startFrameStream();
    }

    /**
     * Stops the preview. Does nothing if it is not running.
     */
    public synchronized void stopPreview() {
        previewRequested = false;
        if (device != null && streaming) {
            device.stopFrameStream();
        }
        streaming = false;
    }

    private void startFrameStream() {
        if (device != null && !streaming) {
            device.startFrameStream(streamDelegate);
            streaming = true;
        }
    }

    /**
     * Draws the frame scaled to the whole surface, if the surface can be drawn on.
     */
    private void drawOnSurface(Bitmap bitmap) {
        SurfaceHolder holder = surface.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
