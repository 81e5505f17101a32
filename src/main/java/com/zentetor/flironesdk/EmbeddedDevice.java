/*
 * Gives access to a thermal camera built into the phone, paired with its back-facing visible
 * camera. The constructor loads the native library, has native code write a calibration archive,
 * unpacks it through FrameProcessor and builds a camera2 capture module. startFrameStream starts
 * the visible camera and then the native thermal stream on a worker thread. Each visible frame
 * from the ImageReader is packed into one YUV byte array with a wall-clock timestamp and passed to
 * native code. Camera callbacks run on a main-looper Handler and share camera state with start and
 * stop under a lock on the VisibleCameraModule class object.
 */
package com.zentetor.flironesdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * This class allows access to an embedded FLIR camera
 * The methods in this class are only usable on Androids which have an internal FLIR-equipped camera.
 */
public class EmbeddedDevice extends Device {
    static final String LOG_TAG = EmbeddedDevice.class.getSimpleName();

    // visible image resolution
    static final int PREVIEW_WIDTH = 640;
    static final int PREVIEW_HEIGHT = 480;

    /**
     * Target rate used to choose the camera's auto-exposure fps range in initCam.
     */
    static final int PREVIEW_TARGET_FPS = 9;

    private VisibleCameraModule visibleCameraModule;
    /**
     * Static and volatile, so it is shared by every instance and read by the worker thread; true
     * while a start is in flight, which makes repeated start calls no-ops and lets a stop cancel
     * steps not yet run.
     */
    private static volatile boolean frameStreamPending;

    /**
     * Hands each packed visible frame to native code; the flag tells it whether the chroma bytes
     * are interleaved or planar.
     */
    private VisibleCameraDelegate visibleCameraDelegate = new VisibleCameraDelegate() {
        @Override
        public void receivedVisualFrameWithTimestamp(byte[] visualFrame, boolean interleavedCbCr, long timestamp) {
            nativeReceivedVisualFrame(visualFrame, interleavedCbCr, timestamp);
        }
    };

    /**
     * Common constructor - sets up visible and thermal camera resources
     *
     * @param deviceDelegate
     * @throws Exception
     */
    public EmbeddedDevice(Delegate deviceDelegate) throws Exception {
        // The no-argument constructor does the platform check, native setup and calibration work
        // before the delegate is stored.
        this();

        delegate = deviceDelegate;
    }

    /**
     * Called internally to determine whether to create an instance of EmbeddedDevice
     *
     * @return Boolean to indicate whether an embedded device exists
     */
    static boolean deviceExists() {
        // Presence is inferred only from whether the native library loads; a successful load also
        // leaves it loaded for the native methods below.
        boolean exists = true;
        try {
            System.loadLibrary("mbwrapper");
        } catch (UnsatisfiedLinkError e) {
            Log.i(LOG_TAG, "Embedded Device does not exist.");
            exists = false;
        }
        return exists;
    }

    protected EmbeddedDevice() throws Exception {

        // make sure this class was only invoked after deviceExists()
        if (!deviceExists()) {
            // Guards direct construction on hardware without the embedded camera library.
            throw new RuntimeException(this.getClass().getName() + " not supported on this platform");
        }

        // populate native handles
        initNative();

        // temp zip file used to store calibration files
        String zipDestination = cachedContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + "cf.zip";
        // Native code writes the archive to this path; it must exist before the stream on the next
        // lines opens it, otherwise FileInputStream throws.
        copyCalibrationZip(zipDestination);
        File calibrationFilesZip = new File(zipDestination);
        FileInputStream calibrationFilesInputStream = new FileInputStream(calibrationFilesZip);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(calibrationFilesInputStream));

        // Unpacks the archive into the app's internal files directory.
        FrameProcessor.updateCameraFiles(zis, cachedContext.getFilesDir().getAbsolutePath() + File.separator);
        // Runs after the unpack, pointing the app core at a folder inside the same files
        // directory.
        FrameProcessor.setupAppCore(cachedContext.getFilesDir().getAbsolutePath() + File.separator + "CameraFiles", this);


        // set up visible camera module
        visibleCameraModule = new VisibleCameraModule(visibleCameraDelegate, cachedContext, PREVIEW_WIDTH, PREVIEW_HEIGHT, PREVIEW_TARGET_FPS);

        // clean up temp zip file
        calibrationFilesZip.delete();

    }

    /* Starts the visible camera and then the native thermal stream on a background thread,
       unless the stream is stopped in the meantime */
    @Override
    public synchronized void startFrameStream(final StreamDelegate delegate) {
        Log.d("SFS", "startFrameStream called, frameStreamPending = " + frameStreamPending);
        // Together with the synchronized method, this makes a call made while a start is pending
        // do nothing.
        if (!frameStreamPending) {
            frameStreamPending = true;
            // The slow start steps run off the caller's thread, so this method returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each step re-checks the flag, so a stopFrameStream that clears it between
                    // steps skips the ones that remain.
                    if (frameStreamPending) {
                        visibleCameraModule.startStreaming();
                    }
                    if (frameStreamPending) {
                        startFrameStreamNative(delegate);
                    }
                    // Cleared once both steps are done, so a later call can start the stream
                    // again.
                    frameStreamPending = false;
                }
            }).start();
        }
    }

    @Override
    public synchronized void stopFrameStream() {
        // Cleared first so a start still running on its worker thread skips its remaining steps.
        frameStreamPending = false;
        visibleCameraModule.stopStreaming();
        // Releases the camera device too, so the next start reopens it through initCam rather than
        // reusing it.
        visibleCameraModule.close();
        stopFrameStreamNative();
    }

    @Override
    void open() {
        // Captured for the runnable, where this would refer to the anonymous class.
        final Device device = this;
        // The delegate is told on a new thread, so open returns before onDeviceConnected runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                delegate.onDeviceConnected(device);
            }
        }).start();
    }

    public static boolean isExternal() {
        return false;
    }

    @Override
    public void close() {
        // Closing twice is harmless: close skips a null camera and stopStreaming only logs when
        // already stopped.
        visibleCameraModule.close();
        stopFrameStream();
    }

    @Override
    public boolean hasBattery() {
        return false;
    }

    @Override
    public void setPowerUpdateDelegate(Device.PowerUpdateDelegate powerUpdateDelegate) {
        // no battery - do nothing
        Log.i(LOG_TAG, "NOTICE: internal device, no battery");
    }

    @Override
    public boolean hasTorch() {
        return true;
    }

    @Override
    public void setTorchMode(boolean enabled) {
        setTorchModeNative(enabled);
    }

    @Override
    public float getUpperAccuracyBound() {
        // Read as kelvin, the bounds are 120 °C here and 0 °C below.
        return 393.15f;
    }

    @Override
    public float getLowerAccuracyBound() {
        return 273.15f;
    }

    @Override
    int getThermalFrameWidth() {
        return 60;
    }

    @Override
    int getThermalFrameHeight() {
        return 80;
    }

    /**
     * Receives one visible frame: the Y plane followed by chroma bytes, a layout flag and a
     * timestamp in wall-clock milliseconds.
     */
    interface VisibleCameraDelegate {
        void receivedVisualFrameWithTimestamp(byte[] visualFrame, boolean interleavedCbCr, long timestamp);
    }

    @TargetApi(23)
    private class VisibleCameraModule implements AutoCloseable {
        static final String LOG_TAG = "vis_cam";
        /**
         * Reconnect attempts allowed after disconnects or errors; CAMERA_RETRY_DELAY is the wait
         * in milliseconds before some of them.
         */
        static final int CAMERA_MAX_RETRIES = 9;
        static final int CAMERA_RETRY_DELAY = 600;

        private VisibleCameraDelegate mDelegate;

        private Context mContext;

        private int mVisWidth;
        private int mVisHeight;
        private int mTargetFPS;
        /**
         * Bounds of the auto-exposure fps range chosen in initCam and applied in
         * createCaptureRequest.
         */
        private int mMinFPS;
        private int mMaxFPS;
        /**
         * Wall-clock time minus camera clock time in milliseconds, refreshed at each capture start
         * and added to each frame's timestamp.
         */
        private long mSystemTimeOffsetMillis;

        /**
         * Shared by onDisconnected and onError; only onError resets it, when it gives up.
         */
        private int mCameraRetryCount = 0;

        private volatile boolean mStreaming; // de-bounce on streaming start and stop

        CameraDevice mOpenCamera;
        CameraCaptureSession mCameraCaptureSession;
        private CaptureRequest.Builder mRequestBuilder;
        ImageReader mCameraImageReader;
        private Handler mHandler;

        public VisibleCameraModule(VisibleCameraDelegate delegate, Context context, int width, int height, int targetFPS) {
            mDelegate = delegate;
            mContext = context;

            Log.v(LOG_TAG, "camera module created for "
                    + width + "x" + height + " at " + targetFPS + " fps");
            mVisWidth = width;
            mVisHeight = height;
            mTargetFPS = targetFPS;

        }

        public void startStreaming() {
            // The lock is the class object, shared by start, stop, close and the camera callbacks.
            synchronized (VisibleCameraModule.class) {

                if (!mStreaming) {
                    mStreaming = true;
                    // open the camera first unless one is already open
                    if (null == mOpenCamera) {
                        // Opening is asynchronous; capture is set up later in onOpened, which
                        // checks mStreaming.
                        initCam(mContext);
                    } else {
                        // A camera left open by an earlier stopStreaming, which closes only the
                        // session, just needs a new session.
                        setupCapture();
                    }
                } else {
                    Log.w(LOG_TAG, "camera module already started");
                }


            }
        }

        public void stopStreaming() {

            synchronized (VisibleCameraModule.class) {

                if (mStreaming) {

                    // Cleared before the session closes, so the image listener stops forwarding
                    // frames and onOpened will not set up capture.
                    mStreaming = false;

                    if (null != mCameraCaptureSession) {
                        try {
                            mCameraCaptureSession.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "camera module already stopped");
                }
            }
        }

        @Override
        public void close() {

            // Called before taking the lock; stopStreaming takes the same lock itself.
            stopStreaming();

            synchronized (VisibleCameraModule.class) {

                if (null != mOpenCamera) {
                    Log.v(LOG_TAG, "closing camera object");
                    mOpenCamera.close();
                    mOpenCamera = null;
                }

            }
        }

        private void initCam(final Context context) {

            try {

                // All camera and image callbacks run on the main thread through this handler; a
                // new handler and reader are made on each call.
                mHandler = new Handler(context.getMainLooper());
                // Holds up to three YUV_420_888 images; the listener takes only the newest one.
                mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight, ImageFormat.YUV_420_888, 3);
                mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);

                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

                // here we search for the appropriate camera, taking the first one that is back-facing
                String[] cams = manager.getCameraIdList();
                // Uses the first back-facing camera; if there is none, nothing is opened and
                // mStreaming stays true.
                for (String camera : cams) {

                    Log.i(LOG_TAG, "found vis cam: " + camera);
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera);
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {

                        int currentMinFPS = 0, currentMaxFPS = 0, currentError = 0;

                        Range<Integer>[] availableFpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                        // pick the fps range closest to the target
                        for (Range<Integer> r : availableFpsRange) {
                            Log.i(LOG_TAG, "found fps range: " + r.getLower() + "," + r.getUpper());
                            int min = r.getLower();
                            int max = r.getUpper();

                            // Distance of a range from the target; with target 9, [7,30] scores
                            // 2+21=23, [15,15] scores 12 and [9,9] scores 0.
                            int error = Math.abs(min - mTargetFPS) + Math.abs(max - mTargetFPS);
                            // The first range listed is always taken; later ones replace it only
                            // when strictly closer, so ties keep the earlier one.
                            if ((0 == currentMinFPS) && (0 == currentMaxFPS) ||
                                    error < currentError) {
                                currentMinFPS = min;
                                currentMaxFPS = max;
                                currentError = error;
                                Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is best so far");
                            }
                            // An exact match cannot be beaten, so the search stops there.
                            if (0 == error) {
                                Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is perfect");
                                break;
                            }
                        }
                        mMinFPS = currentMinFPS;
                        mMaxFPS = currentMaxFPS;

                        int permissionResult = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA);
                        if (PackageManager.PERMISSION_GRANTED != permissionResult) {

                            // Posted to the main thread; mContext must be an Activity for the cast
                            // to succeed.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.CAMERA}, 0);
                                }
                            });
                            // Not streaming, so a start once the permission is granted opens the camera.
                            mStreaming = false;
                            return;
                        }
                        // The result arrives in mStateCallback on mHandler.
                        manager.openCamera(camera, mStateCallback, mHandler);
                        return;
                    }
                }

            } catch (Exception e) {
                // Failures such as camera access errors are printed and dropped, leaving no camera
                // open.
                e.printStackTrace();
            }
        }

        private void setupCapture() {

            List<Surface> outputSurfaces = new LinkedList<Surface>();

            // The ImageReader surface is the session's only output.
            outputSurfaces.add(mCameraImageReader.getSurface());

            try {
                mOpenCamera.createCaptureSession(
                        outputSurfaces, // outputs
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // Stored before the request is built, because createCaptureRequest
                                // uses it.
                                mCameraCaptureSession = session;
                                Log.v(LOG_TAG, "creating capture request");
                                createCaptureRequest();
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                Log.e(LOG_TAG, "failed to create capture session");
                                // Closing and clearing the camera on failure makes the next start
                                // reopen it through initCam.
                                synchronized (VisibleCameraModule.class) {
                                    if (null != mOpenCamera) {
                                        mOpenCamera.close();
                                        mOpenCamera = null;
                                    }
                                }
                            }
                        },        // callback handler
                        mHandler    // handler on which to invoke the callback
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private void createCaptureRequest() {
            try {
                synchronized (VisibleCameraModule.class) {
                    // Preview template with continuous autofocus and the chosen fps range, aimed
                    // at the reader's surface.
                    mRequestBuilder = mOpenCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    mRequestBuilder.addTarget(mCameraImageReader.getSurface());
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(mMinFPS, mMaxFPS));
                    mRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);

                    Log.v(LOG_TAG, "starting repeated frame capture");
                    // A null handler runs the capture callback on the current thread's looper,
                    // which here is the main thread.
                    mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {

                Log.v(LOG_TAG, "found camera, opened it for streaming");

                synchronized (VisibleCameraModule.class) {

                    // Kept even when not streaming, so a later start reuses it through
                    // setupCapture.
                    mOpenCamera = camera;

                    if (mStreaming) {
                        setupCapture();
                    }
                }

            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.e(LOG_TAG, "cam device disconnected");
                synchronized (VisibleCameraModule.class) {
                    // try to open again?
                    mOpenCamera = null;

                    // Post-increment lets counts 0 to 8 through, nine retries in all; the count is
                    // not reset here.
                    if (mStreaming && mCameraRetryCount++ < CAMERA_MAX_RETRIES) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Waits 600 ms before reopening; runs on its own thread so the
                                    // main thread is not held.
                                    Thread.sleep(CAMERA_RETRY_DELAY);
                                    initCam(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }

            }

            @Override
            public void onError(CameraDevice camera, final int error) {

                Log.e(LOG_TAG, "error opening cam device, " + error);

                synchronized (VisibleCameraModule.class) {
                    // try to open again?

                    if (CameraDevice.StateCallback.ERROR_CAMERA_DISABLED == error
                            || (++mCameraRetryCount) > CAMERA_MAX_RETRIES) {
                        // Gives up when the camera is disabled or the count passes the maximum;
                        // with a count of 9, pre-increment makes it 10, which exceeds 9.
                        mStreaming = false;
                        mCameraRetryCount = 0;
                    }
                    // Cleared in every case, so a later start opens a fresh camera.
                    mOpenCamera = null;

                    // The count was raised above, and streaming stopped once it passed the maximum.
                    if (mStreaming) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a camera-in-use error waits before retrying; other
                                    // errors retry at once.
                                    if (CameraDevice.StateCallback.ERROR_CAMERA_IN_USE == error) {
                                        Thread.sleep(CAMERA_RETRY_DELAY);
                                    }
                                    // Re-checked because a stop may have happened during the wait.
                                    if (mStreaming) {
                                        initCam(mContext);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                }

            }
        };

        private final CameraCaptureSession.CaptureCallback mCaptureCallback
                = new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {

                super.onCaptureStarted(session, request, timestamp, frameNumber);

                // With a camera timestamp of 5,000,000,000 ns, camera time is 5000 ms; a wall
                // clock of 1,000,000 ms gives an offset of 995,000 ms.
                long currentSystemTimeMillis = System.currentTimeMillis();
                long cameraTimeMillis = timestamp / 1000000;
                mSystemTimeOffsetMillis = currentSystemTimeMillis - cameraTimeMillis;

            }

        };

        private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
                = new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader reader) {

                // Older queued images are dropped, so only the newest frame is processed.
                Image image = mCameraImageReader.acquireLatestImage();

                if (null != image) {

                    Image.Plane[] planes = image.getPlanes();
                    // An image without planes is closed and skipped; a frame is read from planes
                    // 0, 1 and 2 below.
                    if (null == planes || planes.length == 0) {
                        image.close();
                        return;
                    }

                    ByteBuffer yBuffer = planes[0].getBuffer();
                    byte[] yChannel = new byte[yBuffer.remaining()];
                    yBuffer.get(yChannel);

                    ByteBuffer cbBuffer = planes[1].getBuffer();
                    byte[] cbChannel = new byte[cbBuffer.remaining()];
                    cbBuffer.get(cbChannel);

                    ByteBuffer crBuffer = planes[2].getBuffer();
                    byte[] crChannel = new byte[crBuffer.remaining()];
                    crBuffer.get(crChannel);

                    // A pixel stride above 1, or a chroma buffer larger than a quarter of Y, marks
                    // Cb and Cr as sharing one interleaved buffer; at 640x480, Y is 307200 bytes
                    // and the limit is 76800.
                    boolean interleavedCbCr = false;
                    if (planes[1].getPixelStride() > 1
                            || cbChannel.length > (yChannel.length / 4)
                            || crChannel.length > (yChannel.length / 4)) {
                        interleavedCbCr = true;
                    }

                    // 1.5 times the Y size, 460800 bytes at 640x480, holds Y followed by the
                    // chroma data.
                    byte[] yuvFrameBytes = new byte[yChannel.length * 3 / 2];
                    System.arraycopy(yChannel, 0, yuvFrameBytes, 0, yChannel.length);
                    // When interleaved, the Cb buffer usually holds both chroma channels, one byte
                    // short of the full length.
                    System.arraycopy(cbChannel, 0, yuvFrameBytes, yChannel.length, cbChannel.length);

                    if (interleavedCbCr) {
                        // if interleaved, the Cb plane already holds the Cr bytes
                        // except for the final one, which is taken from the Cr plane
                        yuvFrameBytes[yuvFrameBytes.length - 1] = crChannel[crChannel.length - 1];
                    } else {
                        // Planar chroma is Cb then Cr, each filling a quarter of the Y size.
                        System.arraycopy(crChannel, 0, yuvFrameBytes, yChannel.length + cbChannel.length, crChannel.length);
                    }

                    // Frames keep arriving until the session closes, but are forwarded only while
                    // streaming.
                    if (mStreaming && mDelegate != null) {
                        // Camera nanoseconds become milliseconds, then the offset turns them into
                        // wall-clock time.
                        mDelegate.receivedVisualFrameWithTimestamp(yuvFrameBytes, interleavedCbCr, (image.getTimestamp() / 1000000) + mSystemTimeOffsetMillis);
                    } else {
                        Log.i(LOG_TAG, "frame captured but not streaming to delegate");
                    }

                    // Closing returns the buffer, so the reader, which holds at most three images,
                    // can keep filling.
                    image.close();

                }

            }
        };


    }

    /**
     * Synchronized on the EmbeddedDevice instance, the same lock as startFrameStream and
     * stopFrameStream.
     */
    private synchronized native void startFrameStreamNative(StreamDelegate delegate);

    private synchronized native void stopFrameStreamNative();

    private native void initNative();

    /**
     * Writes the calibration archive to the given path; the constructor reads it back and then
     * deletes it.
     */
    private native void copyCalibrationZip(String fileLocation);

    /**
     * Receives each packed visible frame from visibleCameraDelegate.
     */
    native void nativeReceivedVisualFrame(byte[] visualFrame, boolean interleavedCbCr, long frameTime);

    private native void setTorchModeNative(boolean enabled);

    @Override
    public native void performTuning();

    @Override
    public native void setAutomaticTuning(boolean autoTuning);
}
