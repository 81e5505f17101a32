/*
 * Captures camera snapshots, writes them as JPEG files and queues them for upload. takePhoto asks
 * the camera for a picture, and SnapshotCallback then runs saveFile in a CommonSingleton task.
 * saveFile decodes, scales, optionally overlays the pitch gauge view, compresses and EXIF-tags the
 * image, and uploadingSnapshot then saves a PhotoFiles row and starts the upload service.
 * saveAndUploadFile runs the same steps for an existing Bitmap, and saveFilePreview writes a small
 * untagged thumbnail.
 */
package com.zalrotia.sdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.R;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;
import com.zalrotia.sdk.services.UploadOnlineSnapshotService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.ScalingUtils;
import com.zalrotia.streaming.ZalrotiaSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import restmodule.models.Demonstration;

/**
 * Class for handle snapshot operations.
 */
public class PhotoHelper {

  /**
   * Together with BASE_COMPRESSION this maps the stored compress level to a JPEG quality in
   * callCompression.
   */
  private static final double COMPRESSION_STEP = 0.3;
  private static final int BASE_COMPRESSION = 70;
  private static final String TAG = "PhotoHelper";
  /**
   * EXIF tag names are reused for the app's own metadata. setExifData writes the source variant
   * into CameraOwnerName, the ticket id into Artist, the variant and app version into Software,
   * and the device type into Make.
   */
  public static final String LVG_TAG_SOURCE = "CameraOwnerName";
  public static final String LVG_TAG_TENANT = "Artist";
  public static final String LVG_TAG_APP_VERSION = "Software";
  public static final String LVG_TAG_TIME_ZONE = ExifInterface.TAG_OFFSET_TIME_ORIGINAL;
  public static final String LVG_TAG_PHONE_TYPE = "Make";
  public static final String LVG_TAG_PHONE_MODEL = "Model";
  public static final String LVG_TAG_DATE_TIME = "DateTimeOriginal";

  /**
   * Fixed thumbnail size used by saveFilePreview, 150 by 89 pixels.
   */
  public static final int PREVIEW_HEIGHT_SIZE = 89;
  public static final int PREVIEW_WIDTH_SIZE = 150;
  /**
   * Shared static state, set by takePhoto and saveAndUploadFile and read later by SnapshotCallback
   * and uploadingSnapshot. A newer call replaces the values that a pending callback will use.
   */
  private static Context context;
  private static ZalrotiaSession session;

  /**
   * synchronized covers only the request to the camera, since the picture arrives later in
   * SnapshotCallback. Without a session or hardware camera nothing happens and no result is
   * posted. If takePicture throws, a failed result is posted.
   */
  public static synchronized void takePhoto(Context context, ZalrotiaSession session) {
    PhotoHelper.context = context;
    PhotoHelper.session = session;
    EventDebugLog.postLogMessage("Take snapshot action");
    if (session != null && session.getHardwareCamera() != null) {
      Camera mCam = session.getHardwareCamera();
      try {
        mCam.takePicture(null, null, new SnapshotCallback());
      } catch (Exception e) {
        EventUpdateUI.postTakeSnapshotResult(false);
      }
    }
  }

  /**
   * Calculate base compression.
   *
   * @param baseCompression compression value
   * @return modified compression value
   */
  private static int callCompression(int baseCompression) {
    // Example: level 50 gives (int)(50 * 0.3) + 70 = 85, level 0 gives 70, and level 100 gives
    // exactly 100. Anything above 100 is capped at 100, the JPEG maximum.
    int compress = (int) (baseCompression * COMPRESSION_STEP) + BASE_COMPRESSION;
    if (compress > 100){
      compress = 100;
    }
    return compress;
  }

  /**
   * Save snapshot to file.
   *
   * @param context Context for activities
   * @param session camera session
   * @param data snapshot data
   * @return file path
   */
  public static String saveFile(Context context, ZalrotiaSession session, byte[] data) {
    int snapshotWidth = CommonSingleton.getInstance().getSnapshotWidth();
    int snapshotHeight = CommonSingleton.getInstance().getSnapshotHeight();
    int compression = callCompression(CommonSingleton.getInstance().getCompressLevel(context));

    // Android's camera stops its preview after takePicture, so it is restarted here. A failure is
    // reported to ErrorHandler, and the picture is still saved.
    Camera mCam = session.getHardwareCamera();
    if (mCam != null) {
      try {
        mCam.startPreview();
      } catch (Exception e) {
        e.printStackTrace();
        ErrorHandler.getInstance().setError(e, null);
      }
    }

    Bitmap mPitchGaugeBitmap = null;
    // The cast needs context to be an Activity whenever the pitch gauge is on. The drawing cache
    // is copied with createBitmap so the overlay does not depend on the view's cache. Capture
    // errors are only printed, and the photo is then saved without the gauge.
    if (CommonSingleton.getInstance().isPitchGauge()) {
      View mPitchGaugeView = ((Activity) context).findViewById(R.id.pitch_gauge_view);
      if (mPitchGaugeView != null) {
        try {
          mPitchGaugeView.setDrawingCacheEnabled(true);
          Bitmap bitmap = mPitchGaugeView.getDrawingCache(true);
          mPitchGaugeBitmap = Bitmap.createBitmap(bitmap);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    if (data != null) {
      try {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a unique part after the prefix, so two snapshots taken in the same
        // second get distinct files in the public Pictures directory.
        File imgFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // decodeByteArray returns null for undecodable data, so getWidth throws and the catch
        // below returns null. A bitmap of any other size is scaled to the configured snapshot
        // size.
        Bitmap mBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (mBmp.getWidth() != snapshotWidth || mBmp.getHeight() != snapshotHeight) {
          mBmp = ScalingUtils.createScaledBitmap(mBmp, snapshotWidth, snapshotHeight, ScalingUtils.ScalingLogic.CROP);
        }

        if (mBmp != null) {
          if (mPitchGaugeBitmap != null) {
            // The gauge is brought to the same size because overlay draws both bitmaps from the
            // top-left corner. The gauge copy is recycled once it has been merged.
            if(mPitchGaugeBitmap.getWidth() != snapshotWidth || mPitchGaugeBitmap.getHeight() != snapshotHeight){
              mPitchGaugeBitmap = ScalingUtils.createScaledBitmap(mPitchGaugeBitmap, snapshotWidth, snapshotHeight, ScalingUtils.ScalingLogic.CROP);
            }
            mBmp = overlay(mBmp, mPitchGaugeBitmap);
            releaseBitmap(mPitchGaugeBitmap);
          }
          FileOutputStream out = new FileOutputStream(imgFile);
          mBmp.compress(Bitmap.CompressFormat.JPEG, compression, out);
          out.flush();
          out.close();
          // The bitmap is recycled as soon as it is compressed, since only the file is used from
          // here on.
          releaseBitmap(mBmp);

          String filePath = imgFile.getPath();

          // EXIF tags are added to the file after it is written. When no current location is
          // known, location stays at 0, which setExifData skips. The selected ticket id goes into
          // the tenant tag.
          ImageAttributes imageAttributes = new ImageAttributes();
          imageAttributes.deviceType = CommonUtils.getDeviceType();
          LatLng cLocation = CommonSingleton.getInstance().getCurrentLocation();
          if (cLocation != null) {
            imageAttributes.latitude = cLocation.latitude;
            imageAttributes.longitude = cLocation.longitude;
          }
          imageAttributes.source = LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT);
          imageAttributes.appVersion = CommonUtils.getAppInfo(context).versionName;
          imageAttributes.sourceFile = imgFile.getAbsolutePath();
          Claims claims = Claims.getSelectedCurrentTicket();
          if (claims != null) {
            imageAttributes.tenantId = Integer.toString(claims.getTicketId());
          }
          setExifData(imageAttributes);
          // SnapshotCallback uses this path to create the upload record, and a null return means
          // saving failed.
          return filePath;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Draws bmp1 and then bmp2 from the top-left corner onto a new bitmap with bmp1's size and
   * config, so bmp2's opaque pixels cover bmp1. Neither input is recycled here.
   */
  private static Bitmap overlay(final Bitmap bmp1, final Bitmap bmp2) {
    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(bmp1, new Matrix(), null);
    canvas.drawBitmap(bmp2, new Matrix(), null);
    return bmOverlay;
  }

  /**
   * Save photo to file and upload it.
   *
   * @param context Context for activities
   * @param session camera session
   * @param bitmap Bitmap for photo
   * @return file path
   */
  public static String saveAndUploadFile(Context context, ZalrotiaSession session, Bitmap bitmap) {
    // The static context and session are replaced here too, and uploadingSnapshot reads the
    // context to find the session user.
    PhotoHelper.context = context;
    PhotoHelper.session = session;
    int snapshotWidth = CommonSingleton.getInstance().getSnapshotWidth();
    int snapshotHeight = CommonSingleton.getInstance().getSnapshotHeight();
    int compression = callCompression(CommonSingleton.getInstance().getCompressLevel(context));

    if (bitmap != null) {
      try {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        // When no scaling is needed, the bitmap recycled below is the caller's own, so callers
        // must not draw it after this call.
        if (bitmap.getWidth() != snapshotWidth || bitmap.getHeight() != snapshotHeight) {
          bitmap = ScalingUtils.createScaledBitmap(bitmap, snapshotWidth, snapshotHeight, ScalingUtils.ScalingLogic.CROP);
        }

        if (bitmap != null) {
          FileOutputStream out = new FileOutputStream(imgFile);
          bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
          out.flush();
          out.close();
          releaseBitmap(bitmap);

          String filePath = imgFile.getPath();
          ImageAttributes imageAttributes = new ImageAttributes();
          imageAttributes.deviceType = CommonUtils.getDeviceType();
          LatLng cLocation = CommonSingleton.getInstance().getCurrentLocation();
          if (cLocation != null) {
            imageAttributes.latitude = cLocation.latitude;
            imageAttributes.longitude = cLocation.longitude;
          }
          imageAttributes.source = LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT);
          imageAttributes.appVersion = CommonUtils.getAppInfo(context).versionName;
          imageAttributes.sourceFile = imgFile.getAbsolutePath();
          Claims claims = Claims.getSelectedCurrentTicket();
          if (claims != null) {
            imageAttributes.tenantId = Integer.toString(claims.getTicketId());
          }
          setExifData(imageAttributes);
          // The snapshot's position is the video timer value while a video is set, and null
          // otherwise.
          Long position = null;
          if (CommonSingleton.getInstance().getVideo() != null) {
            position = (long) CommonSingleton.getInstance().getVideoTimerValue();
          }
          // Unlike the camera path, saving and upload happen on the calling thread, and the
          // success result is posted by uploadingSnapshot.
          uploadingSnapshot(filePath, position);
          return filePath;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Save preview of snapshot to file.
   *
   * @param context Context for activities
   * @param session camera session
   * @param data snapshot data
   * @return file path
   */
  public static String saveFilePreview(Context context, ZalrotiaSession session, byte[] data) {
    // Thumbnails get the same quality as full snapshots but a fixed 150 by 89 size, and a JPEG__
    // prefix with two underscores.
    int compression = callCompression(CommonSingleton.getInstance().getCompressLevel(context));

    Camera mCam = session.getHardwareCamera();
    if (mCam != null) {
      try {
        mCam.startPreview();
      } catch (Exception e) {
        e.printStackTrace();
        ErrorHandler.getInstance().setError(e, null);
      }
    }

    if (data != null) {
      try {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String imageFileName = "JPEG__" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imgFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap mBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (mBmp.getWidth() != PREVIEW_WIDTH_SIZE || mBmp.getHeight() != PREVIEW_HEIGHT_SIZE) {
          mBmp = ScalingUtils.createScaledBitmap(mBmp, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE, ScalingUtils.ScalingLogic.CROP);
        }

        // Unlike saveFile, this writes no EXIF data and uploads nothing for the thumbnail.
        if (mBmp != null) {
          FileOutputStream out = new FileOutputStream(imgFile);
          mBmp.compress(Bitmap.CompressFormat.JPEG, compression, out);
          out.flush();
          out.close();
          releaseBitmap(mBmp);
          return imgFile.getPath();
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Set EXIF data for snapshot.
   *
   * @param imageAttributes image attributes
   */
  public static void setExifData(final ImageAttributes imageAttributes) {
    // Opens the JPEG at sourceFile and rewrites its metadata. Each optional attribute is written
    // only when it is set, and an IOException is printed and ignored.
    if (imageAttributes != null) {
      try {
        ExifInterface ef = new ExifInterface(imageAttributes.sourceFile);
        if (imageAttributes.tenantId != null) {
          ef.setAttribute(LVG_TAG_TENANT, imageAttributes.tenantId);
        }
        if (imageAttributes.appVersion != null) {
          // The software tag holds the library variant name, a space, and then the version name.
          ef.setAttribute(LVG_TAG_APP_VERSION, LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT)
                  + " " + imageAttributes.appVersion);
        }
        if (imageAttributes.deviceType != null) {
          ef.setAttribute(LVG_TAG_PHONE_TYPE, imageAttributes.deviceType);
        }
        if (imageAttributes.source != null) {
          ef.setAttribute(LVG_TAG_SOURCE, imageAttributes.source);
        }
        // A coordinate of exactly 0 is treated as no location and is not written.
        // EXIF keeps each coordinate as rational degrees, minutes and seconds, with its sign in the
        // N/S or E/W reference tag.
        if (imageAttributes.latitude != 0) {
          ef.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ImageUtils.toExifCoordinate(imageAttributes.latitude));
          ef.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, imageAttributes.latitude < 0 ? "S" : "N");
        }
        if (imageAttributes.longitude != 0) {
          ef.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ImageUtils.toExifCoordinate(imageAttributes.longitude));
          ef.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, imageAttributes.longitude < 0 ? "W" : "E");
        }
        // Get time zone offset, as EXIF writes it
        TimeZone timeZone = TimeZone.getDefault();
        Date date = new Date();
        // Milliseconds are converted to minutes. Example: UTC+5:30 gives 19800000 / 1000 / 60 =
        // 330, written "+05:30".
        String timeZoneOffset = ImageUtils.toExifOffset(timeZone.getOffset(date.getTime()) / 1000 / 60);
        Log.v(LVG_TAG_TIME_ZONE, timeZoneOffset);
        ef.setAttribute(LVG_TAG_TIME_ZONE, timeZoneOffset);
        ef.setAttribute(LVG_TAG_PHONE_MODEL, CommonUtils.getDeviceModel());
        // The timestamp is the time of tagging, in EXIF's colon-separated format. It uses the
        // default time zone, the same zone whose offset is written above.
        String timeStamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(Calendar.getInstance().getTime());
        ef.setAttribute(LVG_TAG_DATE_TIME, timeStamp);
        // saveAttributes rewrites the file, and none of the tags set above are stored until it
        // runs.
        ef.saveAttributes();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Release bitmap.
   * @param mBmp
   */
  private static void releaseBitmap(final Bitmap mBmp) {
    // A recycled bitmap's pixels are freed and it can no longer be drawn, so only bitmaps that are
    // no longer needed are passed here. Errors are printed and ignored.
    if (mBmp != null) {
      try {
        mBmp.recycle();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Save photo to file, upload it and set it for video stream.
   *
   * @param filePath path to snapshot file
   * @param position video stream position
   */
  public static void uploadingSnapshot(String filePath, Long position) {
    // Builds a PhotoFiles record that links the file to the selected ticket, current demonstration
    // and video, each left null when absent, plus the location and session user. The row is saved
    // first. Then success is posted to the UI, the upload service is started, the file is handed
    // on for processing and the upload count is refreshed.
    Integer ticketId = null;
    String demonstrationUUID = null;
    String videoUUID = null;
    Claims cTicket = Claims.getSelectedCurrentTicket();
    if (cTicket != null) {
      ticketId = cTicket.getTicketId();
    }
    Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
    if (demonstration != null) {
      demonstrationUUID = demonstration.getDemonstrationUUID();
    }
    if (CommonSingleton.getInstance().getVideo() != null) {
      videoUUID = CommonSingleton.getInstance().getVideo().getVideoUUID();
    }
    LatLng location = CommonSingleton.getInstance().getCurrentLocation();
    PhotoFiles photoFile = new PhotoFiles();
    photoFile.setTicketId(ticketId);
    photoFile.setDemonstrationUUID(demonstrationUUID);
    photoFile.setVideoUUID(videoUUID);
    photoFile.setPath(filePath);
    photoFile.setLatLng(location);
    // Relies on the static context, so takePhoto or saveAndUploadFile must have run before any
    // direct call.
    photoFile.setUser(Users.getUserBySession(SessionPrefs.getSession(context)));
    // position is stored as text, or null when no video was active.
    photoFile.setPosition(position != null ? position.toString() : null);
    photoFile.save();
    EventUpdateUI.postTakeSnapshotResult(true);
    UploadOnlineSnapshotService.startService(context);
    EventPrepareOnlineSnapshotFile.postStartProcessFile(photoFile);
    EventUpdateUI.postUpdateSnapshotUploadCount();
  }

  /**
   * @exclude Internal use only
   */
  private static class SnapshotCallback implements Camera.PictureCallback {

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
      // Decoding, saving and recording run in a task submitted to CommonSingleton rather than in
      // the camera callback itself.
      CommonSingleton.submit(new Runnable() {
        @Override
        public void run() {
          try {
            // The busy flag spans the whole task and is cleared in finally, even when saving
            // throws.
            CommonSingleton.getInstance().setSnapshoterBusy(true);
            // The video position is read before saving, so it reflects when the picture arrived,
            // not when the file was finished.
            Long position = null;
            if (CommonSingleton.getInstance().getVideo() != null) {
              position = (long) CommonSingleton.getInstance().getVideoTimerValue();
            }
            String filePath = PhotoHelper.saveFile(context, session, data);
            if (filePath != null) {
              uploadingSnapshot(filePath, position);
            } else {
              EventUpdateUI.postTakeSnapshotResult(false);
            }
          } catch (Exception e) {
            // Exceptions outside saveFile's own try, such as those from uploadingSnapshot, go to
            // ErrorHandler, and no failed result is posted in that case.
            ErrorHandler.getInstance().setError(e, "Error on snapshot callback");
          } finally {
            CommonSingleton.getInstance().setSnapshoterBusy(false);
          }
        }
      });
    }
  }

  /**
   * @exclude Internal use only
   */
  private static class ImageAttributes {
    public String deviceType;
    /**
     * Coordinates default to 0, which setExifData treats as no location.
     */
    public double latitude;
    public double longitude;
    public String source;
    public String appVersion;
    public String sourceFile;
    public String tenantId;
  }
}
