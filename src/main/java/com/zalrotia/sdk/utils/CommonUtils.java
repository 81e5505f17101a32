/*
 * Static helpers that read device, app and network state from Android system services and turn it
 * into plain values for the SDK. getConnectionInfo is the main network path: it inspects the
 * active network and passes a fresh ConnectionInfo to the Wi-Fi or cellular helper. Those helpers
 * fill it and also copy bandwidth, cellular type and carrier into the shared CommonSingleton. The
 * Wi-Fi signal checks read a signal difference back from that same singleton. getAppInfo keeps the
 * current app's PackageInfo in a static field once found, and isCheckZalrotiaApplication builds on
 * it, while the rest cover camera and screen orientation, SHA-1 hashing, location, email and JSON
 * checks and manifest meta-data.
 */
package com.zalrotia.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.android.device.DeviceName;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.constants.SettingsConstants;
import com.zalrotia.sdk.enums.ConnectionInfoEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restmodule.models.ValidApi;

public class CommonUtils {

    /**
     * Immutable pair of pixel dimensions returned by getRealScreenSize.
     */
    public static class Screen {
        public final int width;
        public final int height;

        public Screen(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Используется для задания ориентации кадра на превью с камеры
     *
     * @param activity
     * @return
     */
    public static int getPreviewOrientation(Context activity) {
        // Only camera id 0 is queried, so the result fits whichever camera the device lists first,
        // front or back.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager winManager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation = winManager.getDefaultDisplay().getRotation();
        int degrees = 0;

        // Maps the display rotation constant to degrees; an unrecognised value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        // The front-camera branch adds the angles and then negates them; e.g. sensor 270 with
        // display at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. The back branch subtracts:
        // sensor 90 with display 90 gives (90-90+360)%360 = 0, and sensor 90 with display 0 gives
        // 90.
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        //TODO Hardcoded stub
        if (GALAXY_S4.equals(DeviceName.getDeviceName())) {
            // When DeviceName reports the GALAXY_S4 name, the computed angle is discarded and 0 is
            // returned.
            result = 0;
        }
        return result;
    }

    /**
     * Compared with DeviceName.getDeviceName() in getPreviewOrientation.
     */
    private final static String GALAXY_S4 = "Galaxy S4";

    /**
     * Return the display size available to the app
     *
     * @param activity Current app {@link Activity}
     * @return {@link Screen} object with width and height
     */
    @SuppressWarnings("WeakerAccess")
    public static Screen getRealScreenSize(Activity activity) {
        // Display.getSize gives the area available to the app window, which can be smaller than
        // the physical panel when system bars take space.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return new Screen(point.x, point.y);
    }

    /**
     * Checking Wi-fi signal and gets answer
     *
     * @param ctx - application context
     * @return true - if signal changes enough power to switch branch
     * false - otherwise
     */

    public static boolean checkChangeQualityStream(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);

        // Returns false only when Wi-Fi is enabled and the stored signal difference is at most 35;
        // Wi-Fi off gives true. Unlike checkWifiSignal, a stored difference of -1 also passes the
        // threshold here, so -1 with Wi-Fi on yields false.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                && CommonSingleton.getInstance().getDifferenceValueWiFiSignal() <= 35) {
            return false;
        }
        return true;
    }

    /**
     * Checking Wi-fi signal and gets answer
     *
     * @param ctx - application context
     * @return true - if signal is enough power to switch
     * false - otherwise
     */

    public static boolean checkWifiSignal(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        // The extra -1 test means a stored -1 returns true; e.g. with Wi-Fi on, a difference of 20
        // gives false, while -1 or 40 give true.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                && CommonSingleton.getInstance().getDifferenceValueWiFiSignal() != -1
                && CommonSingleton.getInstance().getDifferenceValueWiFiSignal() <= 35) {
            return false;
        }
        return true;
    }

    /**
     * checking id of {{@link AppInfo#packageName)} from package name of application list of ZALROTIA
     *
     * @param ctx current app context
     * @return {@code true} if present as ZALROTIA application
     * {@code false} otherwise
     */
    public static boolean isCheckZalrotiaApplication(Context ctx) {
        boolean isCheck = false;
        // The package name comes from getAppInfo, which may return a cached value; the comparison
        // with each SettingsConstants.LVG_APPS entry ignores case and stops at the first match.
        AppInfo info = getAppInfo(ctx);
        String appId = info.packageName;

        for (String appName : SettingsConstants.LVG_APPS) {
            if (appId.equalsIgnoreCase(appName)) {
                isCheck = true;
                break;
            }
        }

        return isCheck;
    }

    /**
     * @param degrees define current degrees orientation from {@code orientationEventListener}
     * @return {@code  270 } if degrees are within 330..360 or 0..30
     * {@code  90 } if degrees are within 150..210
     * {@code  0 } otherwise
     */
    public static int getPortraitRotation(int degrees) {

        // Both ranges include their ends; e.g. 345 and 10 give 270, 180 gives 90, and 90, 270 or a
        // negative value such as -1 fall through to 0.
        boolean portrait = (degrees >= 330 && degrees <= 360) || (degrees >= 0 && degrees <= 30);
        boolean invertedPortrait = (degrees >= 150 && degrees <= 210);
        int orientation;
        if (portrait) {
            orientation = 270;
        } else if (invertedPortrait) {
            orientation = 90;
        } else {
            orientation = 0;
        }
        return orientation;
    }

    /**
     * Method for get application name
     *
     * @param ctx - application context
     * @return name of application as String
     */
    public static String getAppName(Context ctx) {
        String appName = null;
        // A null context returns null instead of throwing.
        if (ctx != null) {
            // The label may be a string resource or plain text in the manifest.
            appName = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
        }
        return appName;
    }

    /**
     * Получаем id приложения
     *
     * @param ctx
     * @return
     */
    public static String getAppId(Context ctx) {
        String appId = null;
        // Same null handling as getAppName; the id is the package name from ApplicationInfo.
        if (ctx != null) {
            appId = ctx.getApplicationInfo().packageName;
        }
        return appId;
    }

    /**
     * Getting info about access to microphone
     *
     * @param ctx - application context
     * @return true - if access present
     * false - otherwise
     */

    public static boolean getMicrophoneAvailable(Context ctx) {
        boolean available = true;
        // Probes the microphone by configuring a recorder up to prepare() without starting it; an
        // exception from any of the setup calls or from prepare() marks it unavailable.
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // prepare() needs an output file, so a fixed name in the app cache directory is used
            // and repeated calls reuse the same path.
            File file = new File(ctx.getCacheDir(), "MediaUtil#micAvailTestFile");
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
        } catch (Exception e) {
            available = false;
        }

        // Runs after both the success and the failure path, so the recorder is freed whether or
        // not prepare() succeeded.
        recorder.release();
        return available;
    }

    /**
     * Checking dialog is it show right now
     *
     * @param dialog - {@link Dialog} object
     * @return true - is dialog show now
     * false - otherwise
     */

    public static boolean isOpenDialog(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Getting landscape orientation
     *
     * @param ctx - aplication contex
     * @return "portrait" - if orientation is portrait
     * "landscape" - if orientation is landscape
     * "undefined" - if orientation is undefined
     */

    public static String getOrientation(Context ctx) {

        String orientation = "undefined";

        // Any other value keeps "undefined".
        switch (ctx.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "undefined";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;
        }

        return orientation;

    }

    /**
     * Check for JSON incoming message
     *
     * @param message - text message
     * @return true if message contains JSON object
     * false - otherwise
     */

    public static boolean isJSONValid(String message) {
        // Tries a JSON object first and falls back to an array, so "{...}" and "[...]" both return
        // true, while plain text fails both parses and returns false.
        try {
            new JSONObject(message);
        } catch (JSONException ex) {
            try {
                new JSONArray(message);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }


    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
     * twice per byte, first with (b >>> 4) & 0x0F, then with b & 0x0F. E.g. byte 0xAF (-81 as a
     * Java byte) gives 10 -> 'a' then 15 -> 'f'; the 0x0F mask drops the sign bits that the shift
     * keeps.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((halfbyte >= 0) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String getSha1ByString(String value) {
        String sha1 = null;

        try {
            // A 20-byte digest becomes a 40-character lowercase hex string; if SHA-1 or UTF-8 are
            // unavailable, the stack trace is printed and null returned. A null value throws
            // NullPointerException at getBytes.
            MessageDigest sha1md = MessageDigest.getInstance("SHA-1");
            sha1md.update(value.getBytes("UTF-8"));

            byte[] sha1hash = sha1md.digest();
            sha1 = convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sha1;
    }

    public static boolean checkHashCodes(String hash1, String hash2) {
        // Ignores case, so a lowercase result of getSha1ByString matches the same hash in
        // uppercase; hash1 must not be null.
        return hash1.equalsIgnoreCase(hash2);
    }

    public static String getSha1CodeByHash(String hash) {
        // Keeps everything after the first '-'; e.g. "abc-123-x" gives "123-x". With no '-',
        // indexOf returns -1 and the whole string comes back.
        int start = hash.indexOf("-");
        return hash.substring(start + 1, hash.length());
    }

    /**
     * Method gets last known user location from network or gps sources
     *
     * @return {@link Location} object, or null if permissions are missing or no location is known
     */
    @SuppressWarnings("ConstantConditions")
    private static Location getLocation(Context ctx) {
        Location location = null;
        // Both fine and coarse permissions must be granted; otherwise null is returned without
        // touching LocationManager.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // The network fix is preferred, and GPS is asked only when the network provider has no
            // last known location; both return cached fixes, not fresh ones.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        return location;
    }

    /**
     * Method is checking current gps status
     *
     * @return {@code true} if gps or network location is enabled in system settings
     * {@code false} otherwise
     */
    public static boolean isEnabledGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either provider is enabled, so a network-only location setting counts as
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidUid(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static LatLng getLocationLatLng(Context ctx) {
        LatLng result = null;
        // A null context and a missing last known location both give null.
        if (ctx != null) {
            Location location = getLocation(ctx);
            if (location != null) {
                result = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        return result;
    }


    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceType() {
        return "android-device";
    }

    /**
     * Whether any network connection is active or connecting
     */
    public static boolean isHasInternetConnection(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives a null NetworkInfo and therefore false; a connection still being
        // set up already counts as true.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Getting WiFi connection info
     *
     * @param ctx  - {@text Context} object
     * @param conInfo
     */

    private static void getWifiConnectionQuality(Context ctx, ConnectionInfo conInfo) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service leaves conInfo untouched; a null WifiInfo records 0 Mbps and
        // leaves the singleton bandwidth as it was.
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // The same link speed, in Mbps, goes both into the shared singleton and into
                // conInfo.
                CommonSingleton.getInstance().setAvailableBandwidth(wifiInfo.getLinkSpeed());
                conInfo.setmSpeedConnection(wifiInfo.getLinkSpeed());
                conInfo.setmSpeedUnitsConnection("Mbps");
                conInfo.setmTypeNetwork("WiFi");

            } else {
                conInfo.setmSpeedConnection(0);
                conInfo.setmSpeedUnitsConnection("Mbps");
                conInfo.setmTypeNetwork("WiFi");
            }
        }
    }

    /**
     * Getting connection info from cellular network
     *
     * @param conInfo
     * @param telephonyAttribute
     */

    private static void getTelephonyConnectionQuality(ConnectionInfo conInfo, int telephonyAttribute) {

        // These defaults survive only in the default branch: an unlisted subtype keeps 0 Kbps and
        // the unknown name but gets SD quality, whereas the explicit NETWORK_TYPE_UNKNOWN case
        // gets ONLY_SNAPSHOTS.
        int telephonyValue = 0;
        String speedUnits = "Kbps";
        String networkType = "CELLULAR_UNKNOWN_NETWORK_TYPE";

        // Each listed subtype sets a nominal speed, its unit, a name and a quality tier; e.g.
        // HSDPA gives 2 Mbps and HD, HSPA gives 700 Kbps and SD, EDGE gives 50 Kbps and
        // ONLY_SNAPSHOTS.
        switch (telephonyAttribute) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                telephonyValue = 100;
                speedUnits = "Kbps";
                networkType = "GPRS";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                telephonyValue = 50;
                speedUnits = "Kbps";
                networkType = "EDGE";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                telephonyValue = 400;
                speedUnits = "Kbps";
                networkType = "UMTS";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                telephonyValue = 2;
                speedUnits = "Mbps";
                networkType = "HSDPA";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                telephonyValue = 1;
                speedUnits = "Mbps";
                networkType = "HSUPA";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                telephonyValue = 700;
                speedUnits = "Kbps";
                networkType = "HSPA";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                telephonyValue = 14;
                speedUnits = "Kbps";
                networkType = "CDMA";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                telephonyValue = 400;
                speedUnits = "Kbps";
                networkType = "EDVO_0";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                telephonyValue = 600;
                speedUnits = "Kbps";
                networkType = "EDVO_A";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                telephonyValue = 5;
                speedUnits = "Mbps";
                networkType = "EVDO_B";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                telephonyValue = 10;
                speedUnits = "Mbps";
                networkType = "LTE";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                telephonyValue = 50;
                speedUnits = "Kbps";
                networkType = "1xRTT";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                telephonyValue = 25;
                speedUnits = "Kbps";
                networkType = "IDEN";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                telephonyValue = 0;
                speedUnits = "Kbps";
                networkType = "CELLULAR_UNKNOWN_NETWORK_TYPE";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                telephonyValue = 1;
                speedUnits = "Mbps";
                networkType = "EHRPD";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                telephonyValue = 10;
                speedUnits = "Mbps";
                networkType = "HSPAP";
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;
            default:
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
        }

        // Logs text such as "2 Mbps" or "700 Kbps".
        String speed = Integer.toString(telephonyValue) + " " + speedUnits;
        Log.v("MOBILE SPEED", speed);
        conInfo.setmSpeedConnection(telephonyValue);
        conInfo.setmSpeedUnitsConnection(speedUnits);
        conInfo.setmTelephonyTypeNetwork(telephonyAttribute);
        conInfo.setmTypeNetwork(networkType);

        // The singleton receives the bare number without its unit, so LTE stores 10 and HSPA
        // stores 700.
        CommonSingleton.getInstance().setAvailableBandwidth(telephonyValue);
        CommonSingleton.getInstance().setCellularType(networkType);
    }

    /**
     * Getting connection info from system
     *
     * @param ctx - application context
     * @return ConnectionInfo object with current network bytes size and up/download mode
     */

    public static ConnectionInfo getConnectionInfo(Context ctx) {
        ConnectionInfo conInfo = new ConnectionInfo();
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // Wi-Fi always ends with HD quality, whatever link speed the helper found. No active
            // network, or a type other than Wi-Fi or mobile, returns a ConnectionInfo with nothing
            // set.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                getWifiConnectionQuality(ctx, conInfo);
                conInfo.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                conInfo.setmTypeConnection(ConnectionInfoEnum.WI_FI_CONNECTION);
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The network subtype decides speed, name and quality in
                // getTelephonyConnectionQuality; the carrier name is then stored in both conInfo
                // and the singleton.
                getTelephonyConnectionQuality(conInfo, activeNetwork.getSubtype());
                conInfo.setmTypeConnection(ConnectionInfoEnum.TELEPHONY_CONNECTION);

                TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

                String carrier = telephonyManager.getNetworkOperatorName();

                conInfo.setmCellularProvider(carrier);

                CommonSingleton.getInstance().setCellularProvider(carrier);

            }
        }

        return conInfo;
    }

    public static String getShareUrl(String hash) {
        // Needs the singleton's configuration to be loaded; the result is the API server base
        // followed by "/share/" and the hash, e.g. a hash "abc" gives the server value plus
        // "/share/abc".
        return CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server
                + "/share/" + hash;
    }

    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}" +
                    ")+"
            );

    public static boolean isCheckValidEmail(String email) {
        // matches() requires the whole string to fit the pattern; a null email throws.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    //Device UUID built from device id, SIM serial and Android id
    public static String getDeviceUUID(Context ctx) {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null id into the text "null", so hashCode is never called
        // on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The Android id hash fills the high 64 bits. The device id hash is shifted into the upper
        // 32 bits of the low half and OR'd with the SIM serial hash, taken unsigned so that it
        // fills only the lower 32 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();
    }

    //Unique id of the app on this device
    public static String getDeviceAppUUID(Context ctx) {
        // Returns the same ANDROID_ID value as getAndroidUid.
        return getAndroidUid(ctx);
    }


    public static boolean isValidApiVersion(Context ctx, List<ValidApi> validApis) {
        boolean isValidApi = false;
        // True as soon as any entry's version equals "v1"; an empty list gives false, and a null
        // version never matches because the literal is the receiver.
        for (ValidApi validApi : validApis) {
            if ("v1".equals(validApi.getVersion())) {
                isValidApi = true;
                break;
            }
        }
        return isValidApi;
    }

    /**
     * Method for get android level
     *
     * @return int value of android level
     * use {@link Build.VERSION_CODES} specify it level with android level
     */
    public static int getAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Current app's PackageInfo, filled by the first getAppInfo call that finds it and shared by
     * all later calls.
     */
    private static PackageInfo packageInfo;

    public static AppInfo getAppInfo(Context context) {
        assert context != null;
        String packageName = context.getPackageName();
        // The first call scans every installed package for the context's package name. If none
        // matches, version "1.0" is returned and nothing is cached, so the next call scans again;
        // once cached, later calls return the cached package whatever context is passed.
        if (packageInfo == null) {
            List<PackageInfo> appsList = context.getPackageManager().getInstalledPackages(PackageManager.GET_GIDS);
            for (PackageInfo thisPackage : appsList) {
                if (thisPackage.packageName.equals(packageName)) {
                    packageInfo = thisPackage;
                    return new AppInfo(packageName, thisPackage.versionName);
                }
            }
            return new AppInfo(packageName, "1.0");
        } else {
            return new AppInfo(packageInfo.packageName, packageInfo.versionName);
        }
    }

    /**
     * Immutable pair of package name and version name built by getAppInfo.
     */
    public static class AppInfo {
        public final String packageName;
        public final String versionName;

        public AppInfo(String packageName, String versionName) {
            this.packageName = packageName;
            this.versionName = versionName;
        }
    }


    public static boolean isSupportFPS(List<int[]> fpsRange, int fps) {
        boolean isSupport = false;
        // Only the upper bound of each pair is compared; e.g. ranges {15, 30} and {30, 60} with
        // fps 30 return true on the first, while fps 20 returns false though it lies inside {15,
        // 30}. Each array needs at least two elements.
        for (int[] aFpsRange : fpsRange) {
            int minFps = aFpsRange[0];
            int maxFps = aFpsRange[1];
            if (fps == maxFps) {
                isSupport = true;
                break;
            }
        }
        return isSupport;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match compares the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }


    /**
     * Method for get SDK version from manifest meta-data
     *
     * @param context        application context
     * @param platformLabel  {@link String} meta-data key to read
     * @return value of {@code platformLabel}: result of SDK version.
     * return {@code null } - if can't get any version or not present in manifest file
     */
    public static String getSdkVersion(Context context, String platformLabel) {
        try {
            // A NameNotFoundException, a missing meta-data bundle or a missing key all end in
            // null, and Bundle.getString also gives null when the value under the key is not a
            // string.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData != null) {
                return ai.metaData.getString(platformLabel);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return null;
    }



}
