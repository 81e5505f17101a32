package com.zentetor.flironesdk;

import android.content.Context;

import com.zentetor.flironesdk.RenderedImage.ImageType;
import com.zentetor.flironesdk.RenderedImage.Palette;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * {@link FrameProcessor} is a class that provides helper functionality for dealing
 * with the raw {@link Frame} objects in the FLIR ONE SDK. Implemented mostly in C++, this
 * class allows you to continuously process and update the images your {@link FrameProcessor.Delegate}
 * is receiving from the device.
 *
 * @see RenderedImage
 * @see ImageType
 * @see Palette
 */
public final class FrameProcessor
{
    public static final float EMISSIVITY_MATTE    = 0.95f;
    public static final float EMISSIVITY_SEMI_MATTE = 0.8f;
    public static final float EMISSIVITY_SEMI_GLOSSY   = 0.6f;
    public static final float EMISSIVITY_GLOSSY   = 0.3f;

    static final float EMISSIVITY_DEFAULT = EMISSIVITY_MATTE;

    static
    {
        System.loadLibrary("systemimage");
    }

    /**
     * Combines the two colorized bits, 2 | 4 = 6. A requested set is rejected only when its mask
     * holds both bits. For example, {Thermal, Blended} gives 6 and is rejected, while {Thermal,
     * Flux} gives 3, and 3 & 6 = 2, so it passes.
     */
    private static final byte ILLEGAL_BIT_MASK =
            (byte) (ImageType.ThermalRGBA8888Image.getValue() | ImageType.BlendedMSXRGBA8888Image.getValue());
    /**
     * These dimensions are used when processFrame or getProcessedFrames sets up the app core
     * before any device has done so.
     */
    private static final int DEFAULT_THERMAL_FRAME_WIDTH = 120;
    private static final int DEFAULT_THERMAL_FRAME_HEIGHT = 160;

    private FrameProcessor(Context context)
    {
        // The path ends with a separator so that zip entry names can be appended to it directly.
        String storageFilePath = context.getFilesDir().getAbsolutePath() + File.separator;
        // cameraFilesPath is static, so each new instance overwrites the path that every instance
        // reads. The app core only ever sees the path that was current when it was first set up.
        cameraFilesPath = storageFilePath + "CameraFiles";
        // The render thread of the processor before ends, so a processor left behind (e.g. by a
        // recreated activity) does not keep it waiting forever; it starts again on a new frame.
        Thread previousRenderThread = lastRenderThread;
        if (previousRenderThread != null)
        {
            previousRenderThread.interrupt();
        }

        //Load Camera Files from R.raw folder if they aren't already extracted
        Boolean doesCameraFilesExist = new File(cameraFilesPath).exists();
        // Only the existence of the top-level CameraFiles path is checked. An existing directory
        // is never refreshed; a failed extraction removes it, so it is extracted again next time.
        if (!doesCameraFilesExist)
        {
            InputStream cameraFilesStream = context.getApplicationContext().getResources().openRawResource(R.raw.default_camera_files);
            ZipInputStream cameraFilesZipStream = new ZipInputStream(new BufferedInputStream(cameraFilesStream));
            updateCameraFiles(cameraFilesZipStream, storageFilePath);
        }
    }

    /**
     * Callback for {@link FrameProcessor} Users of FrameProcessor must implement this delegate to
     * handle the output of the renderer. Normally, you would perform additional image processing
     * here, such as getting the bitmap to display to the user, or perform fusion on the various
     * images you receive using some kind of image processing library.
     */
    public interface Delegate
    {
        /**
         * The delegate callback that returns a rendered image for each image type you requested.
         *
         * @param image - the image that you rendered.
         */
        void onFrameProcessed(RenderedImage image);
    }

    /**
     * The flag is set before the native call, so later calls do nothing, even with a different
     * device. Whichever of this method, processFrame or getProcessedFrames runs first decides the
     * frame width and height.
     */
    static void setupAppCore(String cameraFilesPath, Device currentDevice)
    {
        //Check if AppCore is already setup. If it is we dont want to set it up again.
        if (!appCoreIsSetup)
        {
            appCoreIsSetup = true;
            FrameProcessor.setupAppCore(cameraFilesPath, currentDevice.getThermalFrameWidth(), currentDevice.getThermalFrameHeight());
        }
    }

    /**
     * Children are deleted first, because a directory can only be removed once it is empty. The
     * first file that fails to delete throws, and whatever has not been reached yet stays on disk.
     */
    private static void deleteDir(File fileOrDir) throws IOException
    {
        if (fileOrDir.isDirectory())
        {
            for (File child : fileOrDir.listFiles())
            {
                deleteDir(child);
            }
        }
        if (!fileOrDir.delete())
        {
            throw new FileNotFoundException("Failed to delete file: " + fileOrDir);
        }
    }

    /**
     * Entry names are appended to destDirectory without a separator, so destDirectory must end
     * with one. An IOException is printed and not rethrown, so callers get no signal; the partly
     * extracted CameraFiles folder is removed, so that its existence means a full extraction.
     */
    static void updateCameraFiles(ZipInputStream zipIn, String destDirectory)
    {
        byte[] bytesIn = new byte[4096];
        int read;
        try
        {
            ZipEntry ze;

            while ((ze = zipIn.getNextEntry()) != null)
            {
                if (ze.isDirectory())
                {
                    File newDir = new File(destDirectory + ze.getName());
                    if (!newDir.isDirectory())
                    {
                        newDir.mkdirs();
                    }
                } else
                {
                    File outputFile = new File(destDirectory + ze.getName());
                    File parentFile = outputFile.getParentFile();

                    /* Make Directory if it doesn't exist yet */
                    if (parentFile != null && !parentFile.isDirectory())
                    {
                        parentFile.mkdirs();
                    }

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destDirectory + ze.getName()));
                    try
                    {
                        // For a ZipInputStream, read returns -1 at the end of the current entry,
                        // not the end of the whole archive.
                        while ((read = zipIn.read(bytesIn)) != -1)
                        {
                            bos.write(bytesIn, 0, read);
                        }
                        zipIn.closeEntry();
                        bos.flush();
                    } finally
                    {
                        bos.close();
                    }
                }
            }
            zipIn.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                zipIn.close();
                File cameraFiles = new File(destDirectory + "CameraFiles");
                if (cameraFiles.exists())
                {
                    deleteDir(cameraFiles);
                }
            } catch (IOException cleanupError)
            {
                cleanupError.printStackTrace();
            }
        }
    }
    /**
     * Create a {@link FrameProcessor} object with a given callback. The palettes and
     * other settings will be defaulted to corresponding values. Note that this
     * will throw if the {@link Set} is empty or contains both
     * {@link ImageType#BlendedMSXRGBA8888Image} and {@link ImageType#ThermalRGBA8888Image}.
     *
     * @param delegate   The callback to receive rendered images
     * @param imageTypes The types of images you're interested in receiving
     * @throws IllegalArgumentException
     */
    public FrameProcessor(Context context, Delegate delegate, Set<ImageType> imageTypes) throws IllegalArgumentException
    {
        this(context);
        // this(context) has already extracted the camera files by the time an invalid set throws
        // here.
        setImageTypes(imageTypes);
        this.framePalette = Palette.Iron;
        this.renderDelegate = delegate;
    }

    /**
     * Allows you to change the image types that you receive back. Throws an
     * {@link IllegalArgumentException} if the set is empty or contains both
     * {@link ImageType#ThermalRGBA8888Image} and {@link ImageType#BlendedMSXRGBA8888Image}.
     *
     * @param imageTypes The images you're interested in receiving.
     * @throws IllegalArgumentException
     */
    public synchronized void setImageTypes(Set<ImageType> imageTypes) throws IllegalArgumentException
    {
        byte bits = 0;
        for (ImageType type : imageTypes)
        {
            bits |= type.getValue();
        }
        // bits == 0 covers an empty set.
        if (bits == 0 || ILLEGAL_BIT_MASK == (ILLEGAL_BIT_MASK & bits))
        {
            throw new IllegalArgumentException();
        }

        this.typesBitMask = bits;
        // The caller's set is stored as given. typesBitMask is computed only here, so later
        // changes the caller makes to the set are not reflected in rendering.
        this.imageTypes = imageTypes;
    }

    /**
     * Get the image types we're processing.
     *
     * @return The set of image types being requested.
     */
    public synchronized Set<ImageType> getImageTypes()
    {
        // This is a read-only view over the stored set, not a copy.
        return Collections.unmodifiableSet(imageTypes);
    }

    /**
     * Change the image palette for all rendered images to this palette.
     *
     * @param palette This palette to render images in.
     */
    public synchronized void setImagePalette(Palette palette)
    {
        this.framePalette = palette;
    }

    /**
     * Get the palette we're using for all rendered images.
     *
     * @return The palette currently in use.
     */
    public Palette getImagePalette()
    {
        return this.framePalette;
    }

    /**
     * Change the emissivity with which the frame gets rendered. Emissivity gets coefficient
     * of 0.95f by default.
     *
     * @param emissivity The emissivity from 0 to 1, expressed as a single float.
     */
    public void setEmissivity(float emissivity)
    {
        // The value is not range-checked and is passed as-is to the native renderer with the next
        // frame.
        this.emissivity = emissivity;
    }

    /**
     * Get the emissivity with which we're rendering the current frame.
     *
     * @return The emissivity expressed as a floating point value.
     */
    public float getEmissivity()
    {
        return this.emissivity;
    }

    /**
     * Sets the distance to alignment correction function for MSX rendering.
     *
     * @param distanceInMeters The distance to alignment correction function we're applying.
     */
    public void setMSXDistance(float distanceInMeters)
    {
        this.msxDistance = distanceInMeters;
    }

    /**
     * Get the MSX distance we're currently using for rendering.
     *
     * @return The distance.
     */
    public double getMSXDistance()
    {
        // The stored float is widened to double.
        return this.msxDistance;
    }

    /**
     * Process a frame pulled from the device. There is no guarantee on delay between this callback
     * and when you'll receive a response if the rendering thread is currently re-rendering a frame,
     * since the {@link FrameProcessor} will only store the most recent {@link Frame}
     * object and render those. This function is <b>thread safe</b>, internally the rendering will
     * act synchronously and linearly.
     *
     * @param frame The raw data frame to render.
     * @see RenderedImage
     */
    public synchronized void processFrame(Frame frame)
    {
        //Check if AppCore is already setup. If it is we dont want to set it up again.
        if (!appCoreIsSetup)
        {
            appCoreIsSetup = true;
            FrameProcessor.setupAppCore(cameraFilesPath, DEFAULT_THERMAL_FRAME_WIDTH, DEFAULT_THERMAL_FRAME_HEIGHT);
        }

        //Check if render thread exists
        if (renderThread == null)
        {
            // The render thread holds this object's monitor at all times except inside wait().
            // Because of that, any synchronized method, including processFrame, blocks until the
            // render in progress finishes.
            final FrameProcessor processor = this;
            renderThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The thread cannot enter here until the starting thread calls wait() below
                    // and releases the monitor. Its notify() is therefore always received.
                    synchronized (processor)
                    {
                        processor.notify(); //Signal to main thread that we are about to enter wait
                        try
                        {
                            while (true)
                            {
                                //Wait for data
                                processor.wait();

                                //Process data
                                synchronized (FrameProcessor.class)
                                {
                                    processFrame(currentFrame, typesBitMask, emissivity, msxDistance);
                                }
                            }
                        }
                        //Any time we are interrupted (wait or sleep) exit the thread
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            renderThread = null;
                        }
                    }
                }
            });
            renderThread.setPriority(Thread.MAX_PRIORITY);
            lastRenderThread = renderThread;

            //Wait for render thread to signal it is about to enter wait
            synchronized (this)
            {
                // The thread is started while this monitor is held. This stops its notify() from
                // firing before wait() is reached, which would leave the caller waiting forever.
                renderThread.start();

                //Have render thread signal when it is almost ready to start waiting
                try
                {
                    this.wait();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // By the time this runs, the render thread is waiting. The notify below therefore wakes it
        // with this frame.
        currentFrame = frame;
        synchronized (this)
        {
            this.notify();
        }
    }

    /**
     * Process a frame and request an image type. The image types you can request are
     * any of the {@link ImageType} objects. In this version, the code
     * will <b>block</b> until the frame has been rendered. You should only use
     * this function if you want to synchronously do something with the rendered images, and in general
     * you should avoid doing this to prevent the FrameProcessor from introducing latency.
     *
     * @param frame The frame to render.
     * @return The Map of rendered images
     */
    public Map<ImageType, RenderedImage> getProcessedFrames(Frame frame)
    {
        //Grab frames
        Map<ImageType, RenderedImage> frames = new EnumMap<>(ImageType.class);

        //Make sure the appcore is set up for the frame processor
        if (!appCoreIsSetup)
        {
            appCoreIsSetup = true;
            FrameProcessor.setupAppCore(cameraFilesPath, DEFAULT_THERMAL_FRAME_WIDTH, DEFAULT_THERMAL_FRAME_HEIGHT);
        }

        synchronized (FrameProcessor.class)
        {
            //Check if its a loaded frame
            if (frame instanceof LoadedFrame)
            {
                // Frames loaded from disk are rendered from their backing file path rather than
                // from the in-memory frame.
                processFrameFromFileSynchronous(frames, ((LoadedFrame) frame).backingFile.getAbsolutePath(), frame, typesBitMask, emissivity, msxDistance);
            }

            //Process the frame normally
            else
            {
                processFrameSynchronous(frames, frame, typesBitMask, emissivity, msxDistance);
            }
            return frames;
        }
    }


    /**
     * The native C++ rendering functions.
     */
    private native void processFrame(Frame frame, byte imageTypes, float emissivity, float msxDistance);
    private native void processFrameSynchronous(Map<ImageType, RenderedImage> frames, Frame frame, byte imageTypes, float emissivity, float msxDistance);
    private native void processFrameFromFileSynchronous(Map<ImageType, RenderedImage> frames, String filePath, Frame frame, byte imageType, float emissivity, float msxDistance);
    private native static void setupAppCore(String cameraFilesPath, int width, int height);

    /** Functions that lock or unlock the color pallette in AppCore **/
    public native static void lockPalettes();
    public native static void unlockPalettes();
    public native static boolean palettesLocked();


    /**
     * The render thread that processes images. Every time we get an image
     * we'll re-use a rendering thread so we don't get synchronization issues
     * in the C++ code.
     */
    private Thread renderThread;

    /**
     * The delegate function used for rendered images.
     */
    private Delegate renderDelegate;

    /**
     * Store the most recent frame we've throw into the C++ renderer.
     */
    private volatile Frame currentFrame;
    private Set<ImageType> imageTypes;
    private volatile byte typesBitMask;

    /**
     * Store the palette we're currently using.
     */
    private Palette framePalette;
    private float msxDistance = 1.0f;
    private float emissivity  = EMISSIVITY_DEFAULT;
    private static String cameraFilesPath;
    private static volatile Thread lastRenderThread;
    private static volatile boolean appCoreIsSetup = false;
}
