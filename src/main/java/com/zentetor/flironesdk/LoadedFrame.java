package com.zentetor.flironesdk;

import com.zentetor.flironesdk.RenderedImage.ImageType;
import com.zentetor.flironesdk.RenderedImage.Palette;

import java.io.File;

/**
 * This is the frame object used for frames loaded from a file in the FLIR ONE SDK.
 */
public class LoadedFrame extends Frame
{
	private LoadedFrame()
	{
	}

    /**
     * Get the image type to use for the preview image.
     *
     * @return The image type to use for the preview.
     */
    public ImageType getPreviewImageType() 
    {
    	loadMetadataIfNeeded();
    	return imageType;
	}

    /**
     * Get the palette to use for the preview image
     *
     * @return The palette to use for the preview.
     */
	public Palette getPreviewPalette()
	{
		loadMetadataIfNeeded();
		return palette;
	}
	
	/**
	 * Create a new {@link LoadedFrame} with the given data.
	 * Throws a {@link RuntimeException} if the file does not exist.
	 * 
	 * @param jpegFile - the JPEG data file
	 */
	public LoadedFrame(File jpegFile) 
	{
		this();
		// Existence is checked only here, at construction time.
		if(!jpegFile.exists())
		{
			throw new RuntimeException("File " + jpegFile.getAbsolutePath() + " does not exist.");
		}
		backingFile = jpegFile;
    }

	/**
	 * Metadata is read once, on first access. metaDataLoaded is set only after the native call
	 * returns, so if the call throws, the next access retries.
	 */
	private void loadMetadataIfNeeded() 
	{
		if(!metaDataLoaded)
		{
            // The class lock keeps metadata loading from running at the same time as native
            // rendering.
            synchronized (FrameProcessor.class)
            {
                //Load the metadata into this LoadedFrame - getting image type and palette.
                loadMetadata(backingFile.getAbsolutePath());
            }
		    
			metaDataLoaded = true;
		}
	}

	private native void loadMetadata(String jpegFilePath);
	private static native boolean isFileThermal(String jpegFilePath);
	
    /** File with JPEG data and optionally thermal data retrieved from the metadata. */
    protected File backingFile;

	/** The image type retrieved from the metadata **/
	private ImageType imageType;

	/** The palette retrieved from the metadata **/
	private Palette palette;

	private boolean metaDataLoaded = false;
}
