/*
 * Stand-in for the FLIR native renderer: a Robolectric shadow of FrameProcessor (named in
 * src/test/resources/robolectric.properties) whose processFrame colours the temperatures a frame holds (see
 * ShadowFlirUsbDevice), stretched from the frame's coldest to its hottest point, into an RGBA image for each
 * colourised type asked for. Gray is drawn in grey, every other palette as an iron ramp (black, red, yellow,
 * white); blended MSX has no visual image to blend here, so it shows the thermal colours alone.
 */
package com.zentetor.flironesdk;

import com.zentetor.flironesdk.RenderedImage.ImageType;
import com.zentetor.flironesdk.RenderedImage.Palette;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@Implements(FrameProcessor.class)
public class ShadowFrameProcessor
{
    @RealObject
    private FrameProcessor processor;

    @Implementation
    protected void processFrame(Frame frame, byte imageTypes, float emissivity, float msxDistance)
    {
        ShadowFlirUsbDevice.Capture capture = ShadowFlirUsbDevice.captureOf(frame);
        if (capture == null)
        {
            return;
        }
        Palette palette = processor.getImagePalette();
        try
        {
            Field delegateField = FrameProcessor.class.getDeclaredField("renderDelegate");
            delegateField.setAccessible(true);
            FrameProcessor.Delegate delegate = (FrameProcessor.Delegate) delegateField.get(processor);
            Constructor<RenderedImage> imageConstructor = RenderedImage.class.getDeclaredConstructor(int.class,
                    int.class, byte[].class, byte.class, float.class, int.class, Frame.class);
            imageConstructor.setAccessible(true);
            for (ImageType type : ImageType.values())
            {
                if (type.isColorized() && (imageTypes & type.getValue()) != 0)
                {
                    delegate.onFrameProcessed(imageConstructor.newInstance(capture.width, capture.height,
                            colorize(capture.kelvin, palette), type.getValue(), emissivity, palette.ordinal(), frame));
                }
            }
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] colorize(float[] kelvin, Palette palette)
    {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : kelvin)
        {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        byte[] rgba = new byte[kelvin.length * 4];
        for (int i = 0; i < kelvin.length; i++)
        {
            float t = max > min ? (kelvin[i] - min) / (max - min) : 0f;
            if (palette == Palette.Gray)
            {
                rgba[i * 4] = rgba[i * 4 + 1] = rgba[i * 4 + 2] = channel(t);
            } else
            {
                rgba[i * 4] = channel(t * 2f);
                rgba[i * 4 + 1] = channel(t * 2f - 1f);
                rgba[i * 4 + 2] = channel(t * 4f - 3f);
            }
            rgba[i * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    private static byte channel(float level)
    {
        return (byte) Math.round(255 * Math.max(0f, Math.min(1f, level)));
    }
}
