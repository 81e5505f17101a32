package com.zalrotia.sdk.helpers;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Paths for recorded media.
 */
public class CameraHelper {
    private static final String TAG = CameraHelper.class.getSimpleName();
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * App media root under the shared Movies folder. The debug auto upload scans it for per-claim
     * folders, so recordings are placed directly in it.
     */
    private static final String MEDIA_FOLDER = "Zalrotia";

    /**
     * Returns a new, not yet existing VID_yyyyMMdd_HHmmss.mp4 in the media root, creating the root
     * when needed. Only type 2 (video) is supported. Returns null for other types, when external
     * storage is not mounted, or when the folder cannot be created.
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "External storage is not mounted");
            return null;
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), MEDIA_FOLDER);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(TAG, "Failed to create directory " + mediaStorageDir);
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
        // Two recordings within the same second get a numeric suffix.
        int suffix = 1;
        while (mediaFile.exists()) {
            mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + "_" + suffix + ".mp4");
            suffix++;
        }
        return mediaFile;
    }
}
