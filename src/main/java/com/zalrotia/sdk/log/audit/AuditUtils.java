package com.zalrotia.sdk.log.audit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.DateUtilities;

import restmodule.models.LvgSettings;
import restmodule.models.Session;

/**
 * Snapshots of the current app, device, network, location and stream state for
 * AuditBean.AuditBuilder.build. Numbers that are unknown are left at -1 so the map builders skip
 * them; objects that are unknown are null.
 */
public class AuditUtils {

    private static final String OS_NAME = "android";

    private AuditUtils() {
    }

    public static AuditBean.Application getApplication(Context context) {
        AuditBean.Application application = new AuditBean().new Application();
        application.setName(CommonUtils.getAppName(context));
        application.setVersion(CommonUtils.getAppInfo(context).versionName);
        application.setInstUUID(CommonUtils.getDeviceAppUUID(context));
        application.setId(CommonUtils.getAppId(context));
        return application;
    }

    /**
     * The device UUID needs the phone-state permission; without it the UUID is left out.
     */
    public static AuditBean.Device getDevice(Context context) {
        AuditBean.Device device = new AuditBean().new Device();
        device.setDeviceName(CommonUtils.getDeviceModel());
        device.setOsName(OS_NAME);
        device.setOsVersion(CommonUtils.getDeviceOSVersion());
        device.setDeviceType(CommonUtils.getDeviceType());
        try {
            device.setDeviceUUID(CommonUtils.getDeviceUUID(context));
        } catch (SecurityException e) {
            // Left null, so "device_uuid" is not written.
        }
        device.setOrientation(CommonUtils.getOrientation(context));
        // -1 (unknown) is skipped by getMapOfDevice.
        device.setBatteryStatus(CommonSingleton.getInstance().getBatteryLevel());
        return device;
    }

    /**
     * Null when no location is known.
     */
    public static AuditBean.Location getLocation() {
        LatLng latLng = CommonSingleton.getInstance().getCurrentLocation();
        if (latLng == null) {
            return null;
        }
        AuditBean.Location location = new AuditBean().new Location();
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * The kind of network is the one last stored by NetworkStateHelper; if none was stored yet,
     * the active network is asked.
     */
    public static AuditBean.Network getNetwork(Context context) {
        CommonSingleton singleton = CommonSingleton.getInstance();
        AuditBean.Network network = new AuditBean().new Network();

        int type = singleton.getNetworkType();
        if (type == -1 && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            if (activeNetwork != null && activeNetwork.isConnected()) {
                type = activeNetwork.getType();
            }
        }
        if (type == ConnectivityManager.TYPE_WIFI) {
            network.setType(NetworkTypeEnum.WIFI);
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            network.setType(NetworkTypeEnum.MOBILE);
        } else {
            network.setType(NetworkTypeEnum.NONE);
        }

        network.setmNetworkType(singleton.getCurrentNetworkType());
        network.setCellularProvider(singleton.getCellularProvider());
        network.setCellularType(singleton.getCellularType());
        network.setIpAddress(singleton.getExternalIP());
        network.setMacAddress(singleton.getMacAddress());
        network.setSSID(singleton.getWiFiSSID());
        network.setAvailableBandwidth(singleton.getAvailableBandwidth());
        return network;
    }

    /**
     * The current stream's parameters, or null when not streaming. Data sent is not tracked, so
     * it is -1 (left out).
     */
    public static AuditBean.Video getVideo() {
        CommonSingleton singleton = CommonSingleton.getInstance();
        if (!singleton.isStreaming()) {
            return null;
        }
        AuditBean.Video video = new AuditBean().new Video();
        video.setType(AuditStreamQualityType.getType(singleton.getStreamQualityMode()));
        video.setBitrate(singleton.getVideoStreamBitrate());
        video.setFPS(singleton.getFPS());
        video.setDuration(singleton.getDurationOfStream());
        video.setDataSent(-1);
        String resolution = singleton.getStreamVideoResolution();
        if (resolution == null && singleton.getWidth() > 0 && singleton.getHeight() > 0) {
            resolution = singleton.getWidth() + "x" + singleton.getHeight();
        }
        video.setResolution(resolution);
        video.setCallStatus(singleton.isCall());
        video.setmDemonstrationCode(singleton.getStreamCode());
        video.setAudioBitrate(singleton.getAudioStreamBitrate());
        video.setAudioChannels(singleton.getAudioStreamChannels());
        video.setAudioRecordingStatus(singleton.getOnlineAudioStatus().getStatus());
        return video;
    }

    /**
     * Local time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCreatedAtLocal() {
        return DateUtilities.getCurrentDateTimeAsString();
    }

    /**
     * UTC time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCreatedAt() {
        return DateUtilities.getUTCdateAsString();
    }

    /**
     * -1 when no server settings are loaded (getServerSetting throws then).
     */
    public static int getTenantId() {
        try {
            LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
            Integer tenantId = settings.getTenantId();
            return tenantId != null ? tenantId : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * -1 when nobody is logged in.
     */
    public static int getUserId(Context context) {
        Session session = SessionPrefs.getSession(context);
        return session != null ? session.getId() : -1;
    }

    /**
     * Null until the streaming server details are stored.
     */
    public static AuditBean.Wowza getWowza() {
        return CommonSingleton.getInstance().getWowza();
    }
}
