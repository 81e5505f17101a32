/*
 * Writes capture metadata into an image file's EXIF tags. Callers get a builder from createExif,
 * fill it through the chained setters and pass it to setExifData. setExifData opens the file named
 * by sourceFile and copies each non-null field to its tag. On every call it also writes the UTC
 * offset, the device model and the current local time, then saves. toExifCoordinate and
 * toExifOffset produce the text forms that EXIF's GPS and offset tags expect. An IOException is
 * printed and swallowed, so the caller is never told whether the file changed.
 */
package com.zalrotia.sdk.utils;

import android.media.ExifInterface;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.constants.LibraryVariants;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ImageUtils
{
    /**
     * These aliases map the app's fields onto standard EXIF tags: the tenant goes into Artist, the
     * app version into Software, the phone type into Make, and the model into Model.
     */
    public final static String LVG_TAG_TENANT = ExifInterface.TAG_ARTIST;
    public final static String LVG_TAG_APP_VERSION = ExifInterface.TAG_SOFTWARE;
    public final static String LVG_TAG_PHONE_MODEL = ExifInterface.TAG_MODEL;
    public final static String LVG_TAG_PHONE_TYPE = ExifInterface.TAG_MAKE;
    public final static String LVG_TAG_DATE_TIME = ExifInterface.TAG_DATETIME_ORIGINAL;
    // The value of ExifInterface.TAG_CAMERA_OWNER_NAME, a constant that SDK 35 no longer declares.
    public final static String LVG_TAG_SOURCE = "CameraOwnerName";
    public final static String LVG_TAG_TIME_ZONE = ExifInterface.TAG_OFFSET_TIME_ORIGINAL;

    public static void setExifData(Exif exifData)
    {
        try
        {
            // A null Exif returns before any file is opened.
            if (exifData == null)
                return;

            //saving the metadata to file
            ExifInterface exif = new ExifInterface(exifData.sourceFile);
            if (exifData.tenantId != null)
                exif.setAttribute(LVG_TAG_TENANT, exifData.tenantId);
            if (exifData.appVersion != null)
                exif.setAttribute(LVG_TAG_APP_VERSION, LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT) + " " + exifData.appVersion);
            if (exifData.phoneType != null)
                exif.setAttribute(LVG_TAG_PHONE_TYPE, exifData.phoneType);
            if (exifData.source != null)
                exif.setAttribute(LVG_TAG_SOURCE, exifData.source);
            if (exifData.location != null)
            {
                // Both coordinates are written without sign, and the reference tags carry it. Zero
                // counts as N or E.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(exifData.location.latitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifData.location.latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(exifData.location.longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifData.location.longitude < 0 ? "W" : "E");
            }

            // offset from UTC as EXIF writes it, +HH:MM or -HH:MM
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            // Offset at the current instant, including daylight saving. For example, UTC+2 gives
            // 7200000 ms / 1000 / 60 = 120 minutes, written "+02:00"; UTC-3:30 gives "-03:30".
            String offsetFromUtc = toExifOffset(tz.getOffset(now.getTime()) / 1000 / 60);

            // The tag name also serves as the log tag.
            Log.v(LVG_TAG_TIME_ZONE, offsetFromUtc);
            exif.setAttribute(LVG_TAG_TIME_ZONE, offsetFromUtc);
            // The model, offset and time are written even when no builder field was set.
            exif.setAttribute(LVG_TAG_PHONE_MODEL, CommonUtils.getDeviceModel());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            // The time is the device's local time in EXIF's colon-separated form, so it matches
            // the offset written above.
            exif.setAttribute(LVG_TAG_DATE_TIME, dateFormat.format(Calendar.getInstance().getTime()));
            // Nothing reaches the file until saveAttributes rewrites it.
            exif.saveAttributes();
        } catch (IOException e)
        {
            // Only IOException is caught, and any other exception reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * A builder whose setters each return this so calls can be chained. setExifData skips fields
     * left null, but it needs sourceFile to open the image.
     */
    public static class Exif
    {
        private String sourceFile;
        private String tenantId;
        private String source;
        private String phoneType;
        private String appVersion;
        private LatLng location;

        public Exif setLocation(LatLng location)
        {
            this.location = location;
            return this;
        }


        public Exif setAppVersion(String appVersion)
        {
            this.appVersion = appVersion;
            return this;
        }

        public Exif setPhoneType(String phoneType)
        {
            this.phoneType = phoneType;
            return this;
        }

        public Exif setSource(String source)
        {
            this.source = source;
            return this;
        }

        public Exif setTenantId(String tenantId)
        {
            this.tenantId = tenantId;
            return this;
        }

        public Exif setSourceFile(String sourcefile)
        {
            this.sourceFile = sourcefile;
            return this;
        }
    }

    /**
     * A coordinate as EXIF keeps it: degrees, minutes and seconds (to a thousandth) as rationals,
     * without the sign, which the N/S or E/W reference tag carries. For example -33.8688 gives
     * "33/1,52/1,7680/1000".
     */
    public static String toExifCoordinate(double coordinate)
    {
        coordinate = Math.abs(coordinate);
        // The cast truncates toward zero, and the earlier Math.abs keeps degrees and minutes
        // non-negative.
        int degrees = (int) coordinate;
        coordinate = (coordinate - degrees) * 60;
        int minutes = (int) coordinate;
        long seconds = Math.round((coordinate - minutes) * 60000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * An offset from UTC in minutes as EXIF's offset tags keep it: 120 gives "+02:00", -210 gives
     * "-03:30".
     */
    public static String toExifOffset(int offsetMinutes)
    {
        // Locale.US keeps the digits ASCII on any device locale. Hours and minutes both come from
        // the absolute value, so the sign appears only once, at the front.
        return String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    /**
     * Each call returns a new builder with every field null.
     */
    public static Exif createExif()
    {
        return new Exif();
    }

}
