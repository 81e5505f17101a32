package com.zentetor.flironesdk;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class Frame {

    private long nativeReference;

    static {
        // Loaded once, when the class is first used, before any native method here can run.
        System.loadLibrary("systemimage");
    }

    /**
     * Create an "empty" Frame instance
     */
    protected Frame() {
    }

    /**
     * Save this frame to disk
     *
     * @param file           the destination of the image
     * @param palette        colormap to be applied to the preview image
     * @param previewImageType image type to be written to file
     * @throws IOException               write error prevented the frame from being saved to disk
     * @throws IllegalArgumentException  the image type is not one of the allowed RGBA types
     */
    public void save(
            File file,
            RenderedImage.Palette palette,
            RenderedImage.ImageType previewImageType
    ) throws IOException, IllegalArgumentException {

        EnumSet legalImages = EnumSet.of(
                RenderedImage.ImageType.BlendedMSXRGBA8888Image,
                RenderedImage.ImageType.ThermalRGBA8888Image,
                RenderedImage.ImageType.VisibleAlignedRGBA8888Image
        );
        // A null type fails contains and then throws NullPointerException while the message is
        // built.
        if (!legalImages.contains(previewImageType)) {
            throw new IllegalArgumentException("The image type " + previewImageType.name() + " is not allowed.");
        }

        // Holds the same lock as the other save, so native writes never overlap.
        synchronized (FrameProcessor.class) {
            writeFrame(file.getAbsolutePath(), palette.ordinal(), previewImageType.getValue());
        }
    }

    /**
     * Save this frame to disk, using the palette of the provided renderer
     * The blended MSX image type is used unless the renderer lacks it, in which case the thermal
     * or the aligned visible image type is used if available
     *
     * @param file  the destination of the image
     * @param frameProcessor renderer holding the palette to be applied to the preview image
     * @throws IOException               write error prevented the frame from being saved to disk
     */
    public void save(
            File file,
            FrameProcessor frameProcessor
    ) throws IOException {

        synchronized (FrameProcessor.class) {

            // Fallback order is blended MSX, then thermal, then aligned visible. If none is
            // offered, MSX is kept.
            RenderedImage.ImageType imageType = RenderedImage.ImageType.BlendedMSXRGBA8888Image;

            if (!frameProcessor.getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image)) {
                if (frameProcessor.getImageTypes().contains(RenderedImage.ImageType.ThermalRGBA8888Image)) {
                    imageType = RenderedImage.ImageType.ThermalRGBA8888Image;
                } else if (frameProcessor.getImageTypes().contains(RenderedImage.ImageType.VisibleAlignedRGBA8888Image)) {
                    imageType = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
                }
            }

            writeFrame(file.getAbsolutePath(), frameProcessor.getImagePalette().ordinal(), imageType.getValue());

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Native resources are released only when the garbage collector finalizes the frame.
        nativeFinalize();
    }

    private native int readFrame(String filePathChars);

    private native int writeFrame(String filePathChars, int palette, byte imageType);

    private native void nativeFinalize();
}
