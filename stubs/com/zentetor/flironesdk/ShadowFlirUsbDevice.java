/*
 * Stand-in for the FLIR native library's frame stream, shared by a FLIR ONE on USB and the simulated device: a
 * Robolectric shadow of FlirUsbDevice (named in src/test/resources/robolectric.properties). Each frame is a capture
 * of the scene the host gives with setScene, sampled to the device's thermal frame size; before any scene it sees a
 * uniform one. The device's other natives stay Robolectric's no-op stubs.
 */
package com.zentetor.flironesdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(FlirUsbDevice.class)
public class ShadowFlirUsbDevice
{
    private static final long FRAME_INTERVAL_MILLISECONDS = 110;

    /**
     * About ten minutes of frames: a stream that nobody stops ends by itself.
     */
    private static final int MAX_FRAMES = 5400;

    /**
     * The temperatures in kelvin that each handed-on frame holds, row by row.
     */
    static final class Capture
    {
        final int width;
        final int height;
        final float[] kelvin;

        Capture(int width, int height, float[] kelvin)
        {
            this.width = width;
            this.height = height;
            this.kelvin = kelvin;
        }
    }

    private static final Map<Frame, Capture> captures = Collections.synchronizedMap(new WeakHashMap<Frame, Capture>());

    private static int sceneWidth;
    private static int sceneHeight;
    private static float[] scene;

    @RealObject
    private FlirUsbDevice device;

    private AtomicBoolean running;

    /**
     * Sets what the camera sees from now on: temperatures in kelvin, row by row.
     */
    public static synchronized void setScene(int width, int height, float[] kelvin)
    {
        sceneWidth = width;
        sceneHeight = height;
        scene = kelvin.clone();
    }

    static Capture captureOf(Frame frame)
    {
        return captures.get(frame);
    }

    private static synchronized Capture capture(int width, int height)
    {
        float[] kelvin = new float[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                kelvin[y * width + x] = scene == null ? 293.15f
                        : scene[(y * sceneHeight / height) * sceneWidth + x * sceneWidth / width];
            }
        }
        return new Capture(width, height, kelvin);
    }

    @Implementation
    protected synchronized void startFrameStream(final Device.StreamDelegate delegate)
    {
        if (running != null && running.get())
        {
            return;
        }
        final AtomicBoolean streamRunning = new AtomicBoolean(true);
        running = streamRunning;
        final int width = device.getThermalFrameWidth();
        final int height = device.getThermalFrameHeight();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < MAX_FRAMES && streamRunning.get(); i++)
                {
                    Frame frame = new Frame();
                    captures.put(frame, capture(width, height));
                    delegate.onFrameReceived(frame);
                    try
                    {
                        Thread.sleep(FRAME_INTERVAL_MILLISECONDS);
                    } catch (InterruptedException e)
                    {
                        break;
                    }
                }
                streamRunning.set(false);
            }
        }, "FLIR frame stream");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected synchronized void stopFrameStream()
    {
        if (running != null)
        {
            running.set(false);
            running = null;
        }
    }
}
