package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This is the decoded image object for the FLIR ONE SDK. It always contains image
 * data from one of the formats list in the {@link ImageType} enum.
 * 
 * @see ImageType
 */
public class RenderedImage
{
    /**
     * A generic enumeratable that maps ints to {@link ImageType} enum types.
     * 
     * @see ImageType
     */
    private static final SparseArray<ImageType> imageTypeForBitmask = new SparseArray<ImageType>(6);

    /**
     * The table is keyed by each constant's byte value, sign-extended to int. The capacity of 6 is
     * only an initial size and grows to fit all eight constants.
     */
    static
    {
        for (ImageType type : EnumSet.allOf(ImageType.class))
        {
            imageTypeForBitmask.put(type.getValue(), type);
        }
    }

    /**
     * The formats an image can be rendered in.
     *
     * <br/><br/>
     * <b>ThermalLinearFlux14BitImage</b>: <i>Pixel Format</i>: 16-Bit Unsigned
     * This image type will return to you data that is mapped linearly
     * to input flux from the image sensor.
     * <br/><br/>
     * <b>ThermalRGBA8888Image</b>: <i>Pixel Format</i>: RGBA 8888
     * This image type will return a rendered image that is not blended with anything.
     * It cannot be requested together with BlendedMSXRGBA8888Image.
     * <br/><br/>
     * <b>BlendedMSXRGBA8888Image</b>: <i>Pixel Format</i>: RGBA 8888
     * This image type will return a visual image that is blended with the thermal
     * color information.
     * <br/><br/>
     * <b>VisibleAlignedRGBA8888Image</b>: <i>Pixel Format</i>: RGBA 8888
     * This image type will return a visual image that is aligned with the thermal image.
     * <br/><br/>
     * <b>VisibleUnalignedYUV888Image</b>: <i>Pixel Format</i>: YUV 888
     * This image type will return a visual image that is not aligned with the thermal image.
     * <br/><br/>
     * <b>(Deprecated) VisualJPEGImage</b>: <i>Pixel Format</i>: JPEG
     * This image type will return to you a JPEG byte array corresponding
     * to the visual image.
     * <br/><br/>
     * <b>(Deprecated) VisualYCbCr888Image</b>: <i>Pixel Format</i>: YCbCr 888
     */
    public static enum ImageType
    {
        /**
         * Each value is a single bit so that a set of types can be ORed into one byte mask. The
         * value 8 belongs to the deprecated VisualJPEGImage.
         */
        ThermalLinearFlux14BitImage((byte) 1),
        ThermalRGBA8888Image((byte) 2),
        BlendedMSXRGBA8888Image((byte) 4),
        VisibleAlignedRGBA8888Image((byte) 16),
        ThermalRadiometricKelvinImage((byte) 32),
        VisibleUnalignedYUV888Image((byte) 64),
        // -----------------------------------------DEPRECATED------------------------------------------
        @Deprecated VisualJPEGImage((byte) 8),
        /**
         * The byte -112 is 0x90, which is bits 128 and 16. ORing it into a mask also sets the bit
         * of VisibleAlignedRGBA8888Image.
         */
        @Deprecated VisualYCbCr888Image((byte) -112);

        /**
         * Returns null for any byte that is not exactly one constant's value, such as a combined
         * mask.
         */
        static ImageType get(byte value)
        {
            return imageTypeForBitmask.get(value);
        }

        private ImageType(byte value)
        {
            this.value = value;
        }

        byte getValue()
        {
            return value;
        }

        public boolean isColorized()
        {
           // A new EnumSet is built on every call.
           return EnumSet.of(ThermalRGBA8888Image, BlendedMSXRGBA8888Image).contains(this);
        }

        private final byte value;
    }

    /**
     * A generic enumeratable that allows you to set how you
     * want thermal data to be mapped to RGBA 8888.
     */
    public static enum Palette
    {
        Iron,
        Gray,
        Rainbow,
        Contrast,
        Arctic,
        Lava,
        Wheel,
        Coldest,
        Hottest
    }

    byte[] pixelData;

    private final int width;
    private final int height;

    private ImageType imageType;
    private final Palette   palette;
    private float     emissivity;

    private Frame rawFrame;

    /**
     * Returns the raw frame associated with this image
     *
     * @return the original raw frame
     */
    public Frame getFrame()
    {
        return this.rawFrame;
    }

    /**
     * Get the type of this image. You use this to
     * deserialze the image data appropriately.
     *
     * @return The image type for this object
     * @see ImageType
     */
    public ImageType imageType()
    {
        return imageType;
    }

    /**
     * The original palette you requested to render this image in.
     */
    public Palette palette()
    {
        return palette;
    }

    /**
     * Emissivity with which this image was rendered.
     *
     * @return Emissivity float value in range (0,1)
     */
    public float emissivity()
    {
        return emissivity;
    }

    /**
     * The default constructor. This can only be used from this class,
     * since this is where the JNI layer will create this class.
     */
    private RenderedImage()
    {
        this.width = 0;
        this.height = 0;
        this.palette = null;
    }

    /**
     * Creates a rendered image with the given parameters.
     *
     * @param width the width of the image
     * @param height the height of the image
     * @param imageData the data for the image rendered
     * @param imageTypeValue the value of the image rendered
     * @param emissivity the emissivity as a floating point value in range (0,1)
     * @param paletteOrdinal the palette, as a Palette.ordinal() can get
     * @param rawFrame the frame this image was rendered from
     */
    private RenderedImage(int width, int height, byte[] imageData, byte imageTypeValue,
                          float emissivity, int paletteOrdinal, Frame rawFrame)
    {
        this.width = width;
        this.height = height;
        this.pixelData = imageData;
        // imageType is null when the native value matches no constant.
        this.imageType = ImageType.get(imageTypeValue);
        this.emissivity = emissivity;
        // An out-of-range ordinal gives a null palette instead of throwing.
        if (paletteOrdinal >= 0 && paletteOrdinal < Palette.values().length)
        {
            this.palette = Palette.values()[paletteOrdinal];
        } else
        {
            this.palette = null;
        }
        this.rawFrame = rawFrame;
    }

    /**
     * Get the width of this rendered image.
     *
     * @return The width in pixels
     */
    public int width()
    {
        return width;
    }

    /**
     * Get the height of this rendered image.
     *
     * @return The height in pixels
     */
    public int height()
    {
        return height;
    }

    /**
     * Raw access to the data inside the rendered image. This should <b>never</b>
     * be changed as we'll probably end up running into concurrency issues if you do, plus
     * you can't re-allocate this buffer or hold onto it for long.
     * <p/>
     * You should use this method to access pixel data if and only if you're dealing
     * with image types where the pixels are 1-byte in size. If you're dealing with image
     * types where the pixels are 2-bytes in size, then you should use the methods
     * {@link RenderedImage#thermalPixelData()} or {@link RenderedImage#thermalPixelValues()}
     * which return the pixel data as a short[] or int[] respectively.
     *
     * @return A little-endian byte[] array holding rendered pixel data.
     * @see RenderedImage.ImageType
     * @see RenderedImage#thermalPixelValues()
     * @see RenderedImage#thermalPixelData()
     */
    public byte[] pixelData()
    {
        return this.pixelData;
    }

    /**
     * Get the thermal data stored in little-endian format. Each adjacent value
     * is unpacked so you can use this short as-is. Note that the value in each
     * slot is <b>signed</b>, so you may want to convert it to an <b>unsigned</b>
     * range.
     *
     * @return The short array with the thermal data.
     */
    public short[] thermalPixelData()
    {
        // Two bytes make one value, and an odd trailing byte is dropped. For example, bytes 0x34,
        // 0x12 give 0x1234.
        short[] thermalValues = new short[pixelData.length / 2];
        ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(thermalValues);
        return thermalValues;
    }

    /**
     * Get the thermal data stored in little-endian format. Each adjacent value
     * is unpacked so you can use this short as-if as <b>unsigned</b> type, since
     * this has converted it to an <b>unsigned</b> range. If you wish to avoid
     * the marginal speed and size penalty of unpacking the thermal data into
     * the integer field here, then you should use {@link RenderedImage#thermalPixelData()}
     * instead.
     *
     * @return The int array with the thermal data, with each value in an unsigned range.
     */
    public int[] thermalPixelValues()
    {
        short[] pixelData = thermalPixelData();
        int[] thermalValues = new int[pixelData.length];
        for (int i = pixelData.length - 1; i >= 0; --i)
        {
            // Masking undoes sign extension, so a short of -1 becomes 65535.
            thermalValues[i] = ((int) pixelData[i]) & 0xFFFF;
        }
        return thermalValues;
    }

    /**
     * Get a bitmap to use from a rendered image. Bitmap will either be RGBA8888
     * format, or optionally a 8-bit grayscale image translated into RGBA8888
     * format.
     *
     * @return The bitmap, or null if a YUV image could not be converted
     */
    public Bitmap getBitmap()
    {
        Bitmap bitmap = null;
        if (imageType == ImageType.VisualJPEGImage)
        {
            // Decode the RGB image and turn it into a bitmap
            bitmap = BitmapFactory.decodeByteArray(this.pixelData, 0, this.pixelData.length);


            // Rotate 90 degrees
            Matrix mtx = new Matrix();
            mtx.postRotate(90);
            // Passing true filters the rotated result.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);

        }
        else if (imageType == ImageType.VisibleAlignedRGBA8888Image ||
                  imageType == ImageType.VisualYCbCr888Image ||
                   imageType.isColorized())
        {
            // Render as RGBA8888
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Expects at least width*height*4 bytes. ARGB_8888 takes the buffer's bytes in R, G,
            // B, A order.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(this.pixelData));
        }
        else if (imageType == ImageType.VisibleUnalignedYUV888Image)
        {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final int[] inputColors = new int[width * height];

            // The pool is static and created once, sized by the first call's processor count. It
            // is never shut down here.
            final int THREAD_COUNT = Runtime.getRuntime().availableProcessors();

            if (executorService == null)
            {
                executorService = Executors.newFixedThreadPool(THREAD_COUNT);
            }

            List<Future> futureList = new ArrayList<Future>(THREAD_COUNT);

            // For example, 120*160 = 19200 pixels on 8 cores gives 2400 pixels per stripe. With
            // 19201 pixels, the last stripe ends at 19201.
            final int BATCH_SIZE = inputColors.length / THREAD_COUNT;

            // Decode the YUV data in stripes, one per thread
            for (int thread = 0; thread < THREAD_COUNT; thread++)
            {
                final int colorsStart = thread * BATCH_SIZE;
                // The last stripe also takes the pixels left over by the division
                final int colorsEnd = (thread == THREAD_COUNT - 1) ? inputColors.length : colorsStart + BATCH_SIZE;

                Future future = executorService.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for (int i = colorsStart; i < colorsEnd; ++i)
                        {
                            // Each pixel takes three interleaved bytes, Y, U, V, so pixelData must
                            // hold width*height*3 bytes.
                            int yIndex = i * 3;

                            int y = ((int) pixelData[yIndex + 0]) & 0xFF;
                            int u = (((int) pixelData[yIndex + 1]) & 0xFF) - 128;
                            int v = (((int) pixelData[yIndex + 2]) & 0xFF) - 128;

                            // This is fixed-point arithmetic, with coefficients scaled by 1000 and
                            // divided back out. For example, y=128 and u=v=0 give 148992/1000 =
                            // 148 for each channel.
                            y *= 1164;

                            int b = y + (u * 2018);
                            b /= 1000;

                            int g = y - (v * 813) - (u * 391);
                            g /= 1000;

                            int r = y + (v * 1596);
                            r /= 1000;

                            // Integer division truncates toward zero, and any value outside 0..255
                            // is then clamped.
                            r = Math.max(0, Math.min(255, r));
                            g = Math.max(0, Math.min(255, g));
                            b = Math.max(0, Math.min(255, b));

                            inputColors[i] = Color.rgb(r, g, b);
                        }
                    }
                });

                futureList.add(future);
            }

            // All stripes must finish before setPixels. A stripe that fails, or an interrupt while
            // waiting, gives no bitmap (null); the interrupt is kept for the caller.
            for (Future future : futureList)
            {
                try
                {
                    future.get();
                } catch (InterruptedException | ExecutionException e)
                {
                    e.printStackTrace();
                    if (e instanceof InterruptedException)
                    {
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }
            }

            bitmap.setPixels(inputColors, 0, width, 0, 0, width, height);
        }
        else
        {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Get the pixel data as shorts
            short[] intensity = thermalPixelData();

            byte[] renderedThermal = new byte[width * height * 4];

            // This stretches the frame's own minimum to maximum range onto 0..255. For example,
            // min 1000 and max 1510 give a scale of 0.5, so 1510 maps to 255.
            if (imageType() == ImageType.ThermalLinearFlux14BitImage)
            {
                // Start intensity at the far end of the range so they'll get replaced
                int minIntensity = 0xFFFF;
                int maxIntensity = 0;

                for (int i = 0; i < intensity.length; ++i)
                {
                    minIntensity = Math.min(minIntensity, intensity[i]);
                    maxIntensity = Math.max(maxIntensity, intensity[i]);
                }

                int intensityRange = (maxIntensity - minIntensity);
                // A uniform frame makes the range 0 and the scale infinite. 0 * Infinity is NaN,
                // which casts to 0, so the image renders black.
                float scale = 255.f / ((float) intensityRange);

                for (int pixelNum = 0; pixelNum < intensity.length; ++pixelNum)
                {
                    int index = pixelNum * 4;

                    short normalizedIntensity = (short) ((intensity[pixelNum] - minIntensity) * scale);

                    // Index + 3 is the alpha byte, set fully opaque. The other three bytes hold
                    // the same gray level.
                    renderedThermal[index + 3] = (byte) 0xFF;
                    renderedThermal[index + 2] = (byte) normalizedIntensity;
                    renderedThermal[index + 1] = (byte) normalizedIntensity;
                    renderedThermal[index] = (byte) normalizedIntensity;
                }
            }
            else {
                for (int pixelNum = 0; pixelNum < intensity.length; ++pixelNum)
                {
                    int index = pixelNum * 4;

                    // The 16-bit range is mapped onto 8 bits. For example, 25600 * 255/65536 ≈
                    // 99.6, which rounds to 100.
                    byte normalizedIntensity = (byte) Math.round(intensity[pixelNum] * (255.0f / 65536.0f));

                    renderedThermal[index + 3] = (byte) 0xFF;
                    renderedThermal[index + 2] = normalizedIntensity;
                    renderedThermal[index + 1] = normalizedIntensity;
                    renderedThermal[index] = normalizedIntensity;
                }
            }

            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(renderedThermal));
        }
        return bitmap;
    }

    /**
     * This executor is shared by every RenderedImage.
     */
    static ExecutorService executorService = null;
}
