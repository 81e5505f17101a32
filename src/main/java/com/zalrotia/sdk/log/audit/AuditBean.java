/*
 * Holds one audit event as a mutable bean, with nested value classes for the application, device,
 * network, location, video, photo, streaming server and speed test, and turns it into nested
 * string-keyed maps ready for JSON. AuditBuilder collects the fields the caller supplies, and
 * build fills in the rest from AuditUtils. The usual path is builder, then build, then
 * getMapOfAudit or getMapOfOfflineAudit. The getMapOf helpers mostly skip values that are null or
 * equal to -1, and getMapOfAudit drops any sub-map that comes back empty. Both map methods log the
 * resulting JSON at verbose level before returning it.
 */
package com.zalrotia.sdk.log.audit;

import android.content.Context;
import android.util.Log;

import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The nested value classes are inner (non-static) classes, so a Video, Photo, Network and the rest
 * can only be created through an AuditBean instance, as the two createFromUploadFile methods do.
 * AuditBuilder is static and creates its own AuditBean in build.
 */
public class AuditBean {
    private Application mAuditApplication;
    private Device mAuditDevice;
    private Network mAuditNetwork;
    private Location mAuditLocation;
    private Video mAuditVideo;
    private Photo mAuditPhoto;
    private Wowza mWowza;
    private SpeedTestResult mSpeedTestResult;
    /**
     * Enum-typed fields are never put into the maps directly. The map methods write the value
     * returned by each enum's own getter instead: getType, getStatus, getLevel or getAction.
     */
    private AuditObjectTypeEnum mAuditObjType;
    private StatusEnum mStatus;
    private AuditLevelEnum mAuditLevel;
    private ActionEnum mAction;
    private String mObjectKey;
    /**
     * Both timestamps are kept as strings and copied into the maps unchanged. Nothing here parses
     * or formats them.
     */
    private String mCreatedAtLocal;
    private String mMessage;
    private String mCreatedAt;
    /**
     * Tenant and user ids use -1 to mean unset, and both map methods omit them in that case. A
     * bean filled without the builder keeps Java's default of 0, which is not -1, so it is written
     * as tenant_id 0 and user_id 0.
     */
    private int mTenantId;
    private int mUserId;
    private String mFileChecksum;

    /**
     * Only the builder's isOffline sets this flag. Neither map method reads it, so the caller must
     * choose between getMapOfAudit and getMapOfOfflineAudit itself.
     */
    private boolean isOfflineMode;

    /**
     * Copies upload metadata into a new Video bound to this bean. The resolution is built as
     * width, then "x", then height, so a width of 1280 and a height of 720 give "1280x720". The
     * quality type is left null, so getMapOfVideo writes no quality_type for this video. The
     * returned Video is not attached to any bean; hand it to setAuditVideo or to the builder's
     * auditVideo.
     */
    public Video createVideoFromUploadFile(UploadFiles upload){
        Video video = new Video();
        video.setResolution(upload.getWidth() + "x" + upload.getHeight());
        video.setBitrate(upload.getVideoBitrate());
        video.setCallStatus(upload.isCallStatus());
        // The upload's file size becomes the video's data_sent value.
        video.setDataSent(upload.getFileSize());
        video.setDuration(upload.getDuration());
        video.setFPS(upload.getFps());
        video.setAudioBitrate(upload.getAudioBitrate());
        video.setAudioChannels(upload.getAudioChannels());
        video.setAudioRecordingStatus(upload.getAudioStatus());
        video.setmDemonstrationCode(upload.getDemonstrationCode());
        return  video;
    }

    /**
     * Uses the same width-x-height resolution format as the video. The file size becomes the photo
     * size, which getMapOfPhoto omits only when it equals -1.
     */
    public Photo createPhotoFromUploadFile(UploadFiles upload){
        Photo photo = new Photo();
        photo.setResolution(upload.getWidth() + "x" + upload.getHeight());
        photo.setSize(upload.getFileSize());
        return photo;
    }

    public boolean isOfflineMode() {
        return isOfflineMode;
    }

    public void setIsOfflineMode(boolean offlineMode) {
        this.isOfflineMode = offlineMode;
    }

    public String getmFileChecksum() {
        return mFileChecksum;
    }

    public void setmFileChecksum(String mFileChecksum) {
        this.mFileChecksum = mFileChecksum;
    }

    /**
     * getMapOfNetwork writes only the type, the IP address and the provider. Bandwidth, cellular
     * type, MAC address and SSID are stored here but are not written by any map method in this
     * class.
     */
    public class Network {
        private double mAvailableBandwidth;
        private String mIpAddress;
        private String mCellularType;
        private String mNetworkType;
        /**
         * getMapOfNetwork only checks this enum for null. The value it writes under "type" is the
         * separate string mNetworkType, so both must be set for a meaningful type entry to appear.
         */
        private NetworkTypeEnum mType;
        private String mCellularProvider;
        private String mMacAddress;
        private String mSSID;

        public String getCellularProvider() {
            return mCellularProvider;
        }

        public void setCellularProvider(String mCellularProvider) {
            this.mCellularProvider = mCellularProvider;
        }

        public NetworkTypeEnum getType() {
            return mType;
        }

        public String getmNetworkType() {
            return mNetworkType;
        }

        public void setmNetworkType(String mNetworkType) {
            this.mNetworkType = mNetworkType;
        }

        public void setType(NetworkTypeEnum mType) {
            this.mType = mType;
        }

        public String getCellularType() {
            return mCellularType;
        }

        public void setCellularType(String mCellularType) {
            this.mCellularType = mCellularType;
        }

        public String getIpAddress() {
            return mIpAddress;
        }

        public void setIpAddress(String mIpAddress) {
            this.mIpAddress = mIpAddress;
        }

        public double getAvailableBandwidth() {
            return mAvailableBandwidth;
        }

        public void setAvailableBandwidth(double mAvailableBandwidth) {
            this.mAvailableBandwidth = mAvailableBandwidth;
        }

        public String getMacAddress() {
            return mMacAddress;
        }

        public void setMacAddress(String mMacAddress) {
            this.mMacAddress = mMacAddress;
        }

        public String getSSID() {
            return mSSID;
        }

        public void setSSID(String mSSID) {
            this.mSSID = mSSID;
        }
    }

    /**
     * getMapOfVideo treats -1 as unset for every numeric field. A new Video starts with all
     * numbers at 0, so each numeric field is written as 0 unless it is explicitly set to -1.
     */
    public class Video {
        /**
         * When set, this enum is written as "quality_type" using its getType value.
         * createVideoFromUploadFile never sets it.
         */
        private AuditStreamQualityType mType;
        private double mBitrate;
        private int mFPS;
        private double mDuration;
        private double mDataSent;
        private String mResolution;
        /**
         * This flag is always written as "phone_call_status", because a boolean has no unset value
         * to skip.
         */
        private boolean isCallStatus;
        private String mDemonstrationCode;
        private int mAudioRecordingStatus;
        private int mAudioBitrate;
        private int mAudioChannels;

        public AuditStreamQualityType getType() {
            return mType;
        }

        public void setType(AuditStreamQualityType mType) {
            this.mType = mType;
        }

        public double getBitrate() {
            return mBitrate;
        }

        public void setBitrate(double mBitrate) {
            this.mBitrate = mBitrate;
        }

        public int getFPS() {
            return mFPS;
        }

        public void setFPS(int mFPS) {
            this.mFPS = mFPS;
        }

        public String getResolution() {
            return mResolution;
        }

        public void setResolution(String mResolution) {
            this.mResolution = mResolution;
        }

        public boolean isCallStatus() {
            return isCallStatus;
        }

        public void setCallStatus(boolean isCallStatus) {
            this.isCallStatus = isCallStatus;
        }

        public double getDuration() {
            return mDuration;
        }

        public void setDuration(double mDuration) {
            this.mDuration = mDuration;
        }

        public double getDataSent() {
            return mDataSent;
        }

        public void setDataSent(double mDataSent) {
            this.mDataSent = mDataSent;
        }

        public String getmDemonstrationCode() {
            return mDemonstrationCode;
        }

        public void setmDemonstrationCode(String mDemonstrationCode) {
            this.mDemonstrationCode = mDemonstrationCode;
        }

        public int getmAudioRecordingStatus() {
            return mAudioRecordingStatus;
        }

        public void setAudioRecordingStatus(int mAudioRecordingStatus) {
            this.mAudioRecordingStatus = mAudioRecordingStatus;
        }

        public int getmAudioBitrate() {
            return mAudioBitrate;
        }

        public void setAudioBitrate(int mAudioBitrate) {
            this.mAudioBitrate = mAudioBitrate;
        }

        public int getmAudioChannels() {
            return mAudioChannels;
        }

        public void setAudioChannels(int mAudioChannels) {
            this.mAudioChannels = mAudioChannels;
        }
    }

    /**
     * Both fields are written by getMapOfPhoto. The size defaults to 0, which is written, while a
     * size of -1 is skipped.
     */
    public class Photo {
        private String mResolution;
        private double mSize;

        public String getResolution() {
            return mResolution;
        }

        public void setResolution(String mResolution) {
            this.mResolution = mResolution;
        }

        public double getSize() {
            return mSize;
        }

        public void setSize(double mSize) {
            this.mSize = mSize;
        }
    }

    /**
     * Every string field is omitted from the device map when null. The battery level is omitted
     * only when it equals -1; its default of 0 is written.
     */
    public class Device {
        private String mDeviceName;
        private String mOsName;
        private String mOsVersion;
        private String mDeviceUUID;
        private String mDeviceType;
        private double mBatteryStatus;
        private String mOrientation;

        public String getDeviceName() {
            return mDeviceName;
        }

        public void setDeviceName(String mDeviceName) {
            this.mDeviceName = mDeviceName;
        }

        public String getOsName() {
            return mOsName;
        }

        public void setOsName(String mOsName) {
            this.mOsName = mOsName;
        }

        public String getOsVersion() {
            return mOsVersion;
        }

        public void setOsVersion(String mOsVersion) {
            this.mOsVersion = mOsVersion;
        }

        public String getDeviceUUID() {
            return mDeviceUUID;
        }

        public void setDeviceUUID(String mDeviceUUID) {
            this.mDeviceUUID = mDeviceUUID;
        }

        public String getDeviceType() {
            return mDeviceType;
        }

        public void setDeviceType(String mDeviceType) {
            this.mDeviceType = mDeviceType;
        }

        public double getBatteryStatus() {
            return mBatteryStatus;
        }

        public void setBatteryStatus(double mBatteryStatus) {
            this.mBatteryStatus = mBatteryStatus;
        }

        public String getOrientation() {
            return mOrientation;
        }

        public void setOrientation(String mOrientation) {
            this.mOrientation = mOrientation;
        }
    }

    /**
     * getMapOfLocation checks each coordinate against -1 on its own, so one coordinate can appear
     * without the other. A Location that was never set is written as 0.0 and 0.0.
     */
    public class Location {
        private double mLongitude;
        private double mLatitude;

        public double getLongitude() {
            return mLongitude;
        }

        public void setLongitude(double mLongitude) {
            this.mLongitude = mLongitude;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public void setLatitude(double mLatitude) {
            this.mLatitude = mLatitude;
        }
    }

    /**
     * Each field is omitted from the map when null. mInstUUID is written under the key
     * "installation_uuid".
     */
    public class Application {
        private String mName;
        private String mVersion;
        private String mInstUUID;
        private String mId;

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public String getVersion() {
            return mVersion;
        }

        public void setVersion(String mVersion) {
            this.mVersion = mVersion;
        }

        public String getInstUUID() {
            return mInstUUID;
        }

        public void setInstUUID(String mInstUUID) {
            this.mInstUUID = mInstUUID;
        }

        public String getId() {
            return mId;
        }

        public void setId(String mId) {
            this.mId = mId;
        }
    }

    /**
     * getMapOfWowza skips the port only when it equals -1. A new Wowza has port 0, which is
     * written.
     */
    public class Wowza {
        private String mHost;
        private String mApplication;
        private int mPort;
        private String mStreamName;
        private String mUser;

        public String getHost() {
            return mHost;
        }

        public void setHost(String mHost) {
            this.mHost = mHost;
        }

        public String getApplication() {
            return mApplication;
        }

        public void setApplication(String mApplication) {
            this.mApplication = mApplication;
        }

        public int getPort() {
            return mPort;
        }

        public void setPort(int mPort) {
            this.mPort = mPort;
        }

        public String getStreamName() {
            return mStreamName;
        }

        public void setStreamName(String mStreamName) {
            this.mStreamName = mStreamName;
        }

        public String getUser() {
            return mUser;
        }

        public void setUser(String mUser) {
            this.mUser = mUser;
        }
    }

    /**
     * In the map, isConnectToStreamServer becomes "connect_to_wowza_server", uploadingSpeed
     * becomes "upload_speed" and quality becomes "quality_result".
     */
    public class SpeedTestResult {
        private boolean isConnectToStreamServer;
        /**
         * A speed of -1 is treated as unset and left out of the map. The default of 0.0 is
         * written.
         */
        private double uploadingSpeed;
        private AuditStreamQualityType quality;
        /**
         * Written as "error_description" only when it is not null.
         */
        private String errorDescription;

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String mErrorDescription) {
            this.errorDescription = mErrorDescription;
        }

        public AuditStreamQualityType getQuality() {
            return quality;
        }

        public void setQuality(AuditStreamQualityType mQuality) {
            this.quality = mQuality;
        }

        public boolean isConnectToStreamServer() {
            return isConnectToStreamServer;
        }

        public void setConnectToStreamServer(boolean isConnectToStreamServer) {
            this.isConnectToStreamServer = isConnectToStreamServer;
        }

        public double getUploadingSpeed() {
            return uploadingSpeed;
        }

        public void setUploadingSpeed(double uploadingSpeed) {
            this.uploadingSpeed = uploadingSpeed;
        }
    }

    /**
     * Reads the same field as getAuditStream, so the two getters are interchangeable.
     */
    public Video getAuditVideo() {
        return mAuditVideo;
    }

    public void setAuditVideo(Video mAuditVideo) {
        this.mAuditVideo = mAuditVideo;
    }

    /**
     * The builder supplies this value; build never fills it from AuditUtils.
     */
    public SpeedTestResult getSpeedtestResult() {
        return mSpeedTestResult;
    }

    public void setSpeedtestResult(SpeedTestResult mSpeedtestResult) {
        this.mSpeedTestResult = mSpeedtestResult;
    }

    public ActionEnum getAction() {
        return mAction;
    }

    public void setAction(ActionEnum mAction) {
        this.mAction = mAction;
    }

    public AuditLevelEnum getAuditLevel() {
        return mAuditLevel;
    }

    public void setAuditLevel(AuditLevelEnum mAuditLevel) {
        this.mAuditLevel = mAuditLevel;
    }

    public AuditObjectTypeEnum getAuditObjType() {
        return mAuditObjType;
    }

    public void setAuditObjType(AuditObjectTypeEnum mAuditObj) {
        this.mAuditObjType = mAuditObj;
    }

    public StatusEnum getStatus() {
        return mStatus;
    }

    public void setStatus(StatusEnum mStatus) {
        this.mStatus = mStatus;
    }

    public String getObjectKey() {
        return mObjectKey;
    }

    public void setObjectKey(String key) {
        this.mObjectKey = key;
    }

    public String getCreatedAtLocal() {
        return mCreatedAtLocal;
    }

    public void setCreatedAtLocal(String mCreatedAtLocal) {
        this.mCreatedAtLocal = mCreatedAtLocal;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public Application getAuditApplication() {
        return mAuditApplication;
    }

    public void setAuditApplication(Application auditInfo) {
        this.mAuditApplication = auditInfo;
    }

    /**
     * A value of -1 makes both map methods omit user_id.
     */
    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    public int getTenantId() {
        return mTenantId;
    }

    public void setTenantId(int mTenantId) {
        this.mTenantId = mTenantId;
    }

    public Network getAuditNetwork() {
        return mAuditNetwork;
    }

    public void setAuditNetwork(Network mAuditNetwork) {
        this.mAuditNetwork = mAuditNetwork;
    }

    public Device getAuditDevice() {
        return mAuditDevice;
    }

    public void setAuditDevice(Device mAuditDevice) {
        this.mAuditDevice = mAuditDevice;
    }

    public Location getAuditLocation() {
        return mAuditLocation;
    }

    public void setAuditLocation(Location mAuditLocation) {
        this.mAuditLocation = mAuditLocation;
    }

    /**
     * Another name for mAuditVideo, shared with getAuditVideo and setAuditVideo. getMapOfAudit
     * reads the video through this getter.
     */
    public Video getAuditStream() {
        return mAuditVideo;
    }

    /**
     * Overwrites whatever setAuditVideo stored, because both setters write the same field.
     */
    public void setAuditStream(Video mAuditStream) {
        this.mAuditVideo = mAuditStream;
    }

    public Photo getAuditPhoto() {
        return mAuditPhoto;
    }

    public void setAuditPhoto(Photo mAuditPhoto) {
        this.mAuditPhoto = mAuditPhoto;
    }

    public Wowza getmWowza() {
        return mWowza;
    }

    public void setmWowza(Wowza mWowza) {
        this.mWowza = mWowza;
    }

    public void setCreatedAt(String createdAt) {
        this.mCreatedAt = createdAt;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Starts from getMapOfAudit and adds an "offline_info" sub-map that repeats the timestamps,
     * network, device and location, along with the photo, the video and a file checksum. Every
     * value is read from the auditBean argument, not from this instance. Example: a bean with
     * created_at set, a non-empty device and a checksum "abc" ends with created_at and device at
     * the top level, plus offline_info holding created_at, device and file {checksum: "abc"}.
     */
    public Map<String, Object> getMapOfOfflineAudit(AuditBean auditBean) {
        Map<String, Object> mapOfAudit = getMapOfAudit(auditBean);
        // This map collects everything that ends up under "offline_info". It is created here, so
        // it is never null.
        Map<String, Object> mapOfCreatedAtAndNetworkAndDeviceAndGPS = new HashMap<>();
        // getMapOfAudit has already put this same value at the top level, so the put into
        // mapOfAudit changes nothing there. Only the copy in the offline map is new.
        if(auditBean.getCreatedAtLocal() != null) {
            mapOfAudit.put("created_at_local", auditBean.getCreatedAtLocal());
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("created_at_local", auditBean.getCreatedAtLocal());
        }
        if(auditBean.getCreatedAt() != null) {
            mapOfAudit.put("created_at", auditBean.getCreatedAt());
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("created_at", auditBean.getCreatedAt());
        }

        // The network map is built a second time from the same Network. That one map instance is
        // then shared by the top level and offline_info, so changing one changes the other. Device
        // and location below follow the same pattern.
        Map<String, Object> mapOfNetwork = getMapOfNetwork(auditBean.getAuditNetwork());
        if(mapOfNetwork != null && !mapOfNetwork.isEmpty()) {
            mapOfAudit.put("network", mapOfNetwork);
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("network", mapOfNetwork);
        }

        Map<String, Object> mapOfDevice = getMapOfDevice(auditBean.getAuditDevice());
        if(mapOfDevice != null && !mapOfDevice.isEmpty()) {
            mapOfAudit.put("device", mapOfDevice);
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("device", mapOfDevice);
        }

        Map<String, Object> mapOfLocation = getMapOfLocation(auditBean.getAuditLocation());
        if(mapOfLocation != null && !mapOfLocation.isEmpty()) {
            mapOfAudit.put("location", mapOfLocation);
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("location", mapOfLocation);
        }

        // This repeats the user_id entry from getMapOfAudit with the same value and the same -1
        // rule.
        if(auditBean.getUserId() != -1)
            mapOfAudit.put("user_id", auditBean.getUserId());

        //now photo and video
        if (auditBean.getAuditPhoto() != null) {
            // offline_info receives the Photo object itself, while the top-level "photo" entry is
            // the map from getMapOfPhoto.
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("photo", auditBean.getAuditPhoto());
        }
        if (auditBean.getAuditVideo() != null) {
            // Like the photo, this is the raw Video object. It is the same field getMapOfAudit
            // read through getAuditStream.
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("video", auditBean.getAuditVideo());
        }

        // object_name, tenant_id, status and object_key repeat what getMapOfAudit already wrote,
        // with the same values and rules.
        if (auditBean.getAuditObjType() != null) {
            mapOfAudit.put("object_name", auditBean.getAuditObjType().getType());
        }

        if(auditBean.getTenantId() != -1)
            mapOfAudit.put("tenant_id", auditBean.getTenantId());

        if(auditBean.getStatus() != null){
            mapOfAudit.put("status", auditBean.getStatus().getStatus());
        }

        if(auditBean.getObjectKey() != null){
            mapOfAudit.put("object_key", auditBean.getObjectKey());
        }

        // The checksum appears only inside offline_info, never at the top level. Null and empty
        // strings are both skipped here, so the map from getMapOfFileChecksum is never empty at
        // this point.
        if(auditBean.getmFileChecksum() != null && !auditBean.getmFileChecksum().isEmpty()) {
            mapOfCreatedAtAndNetworkAndDeviceAndGPS.put("file", getMapOfFileChecksum(auditBean.getmFileChecksum()));
        }

        // The null test always passes, since the map is local. offline_info is left out only when
        // there are no timestamps, network, device, location, photo, video or checksum.
        if(mapOfCreatedAtAndNetworkAndDeviceAndGPS != null && !mapOfCreatedAtAndNetworkAndDeviceAndGPS.isEmpty())
            mapOfAudit.put("offline_info", mapOfCreatedAtAndNetworkAndDeviceAndGPS);

        // getMapOfAudit has already logged its partial map, so one call to this method writes two
        // MAP_JSON verbose lines.
        Log.v("MAP_JSON", new JSONObject(mapOfAudit).toString());

        return mapOfAudit;
    }

    /**
     * Builds the top-level map. A sub-map from a helper is added only when it is non-empty, so a
     * null part and a part whose fields are all unset produce the same output. Scalar values are
     * added when they are not null, or, for tenant and user, when they are not -1. Any value that
     * is null or -1 leaves its key out entirely rather than writing a null.
     */
    public Map<String, Object> getMapOfAudit(AuditBean auditBean) {
        Map<String, Object> mapOfAudit = new HashMap<>();
        Map<String, Object> mapOfApp = getMapOfApp(auditBean.getAuditApplication());
        if(mapOfApp != null && !mapOfApp.isEmpty())
            mapOfAudit.put("application", mapOfApp);

        Map<String, Object> mapOfDevice = getMapOfDevice(auditBean.getAuditDevice());
        if(mapOfDevice != null && !mapOfDevice.isEmpty())
            mapOfAudit.put("device", mapOfDevice);

        Map<String, Object> mapOfNetwork = getMapOfNetwork(auditBean.getAuditNetwork());
        if(mapOfNetwork != null && !mapOfNetwork.isEmpty())
            mapOfAudit.put("network", mapOfNetwork);

        // Reads mAuditVideo through getAuditStream. The map is non-empty whenever a video exists,
        // because phone_call_status is always written.
        Map<String, Object> mapOfStream = getMapOfVideo(auditBean.getAuditStream());
        if(mapOfStream != null && !mapOfStream.isEmpty())
            mapOfAudit.put("video", mapOfStream);

        Map<String, Object> mapOfPhoto = getMapOfPhoto(auditBean.getAuditPhoto());
        if(mapOfPhoto != null && !mapOfPhoto.isEmpty())
            mapOfAudit.put("photo", mapOfPhoto);

        Map<String, Object> mapOfLocation = getMapOfLocation(auditBean.getAuditLocation());
        if(mapOfLocation != null && !mapOfLocation.isEmpty())
            mapOfAudit.put("location", mapOfLocation);


        Map<String, Object> mapOfWowza = getMapOfWowza(auditBean.getmWowza());
        if(mapOfWowza != null && !mapOfWowza.isEmpty())
            mapOfAudit.put("wowza", mapOfWowza);

        // Non-empty whenever a speed test result exists, because connect_to_wowza_server is
        // written unconditionally.
        Map<String, Object> mapOfSpeedTest = getMapOfSpeedTest(auditBean.getSpeedtestResult());
        if(mapOfSpeedTest != null && !mapOfSpeedTest.isEmpty())
            mapOfAudit.put("speedtest", mapOfSpeedTest);


        // Each enum is written as its own string value: action, object_name, status and level.
        if(auditBean.getAction() != null)
            mapOfAudit.put("action", auditBean.getAction().getAction());

        if(auditBean.getAuditObjType() != null)
            mapOfAudit.put("object_name", auditBean.getAuditObjType().getType());

        if(auditBean.getStatus() != null)
            mapOfAudit.put("status", auditBean.getStatus().getStatus());

        if(auditBean.getObjectKey() != null){
            mapOfAudit.put("object_key", auditBean.getObjectKey());
        }

        if(auditBean.getMessage() != null){
            mapOfAudit.put("message", auditBean.getMessage());
        }

        if(auditBean.getCreatedAtLocal() != null){
            mapOfAudit.put("created_at_local", auditBean.getCreatedAtLocal());
        }

        if(auditBean.getCreatedAt() != null){
            mapOfAudit.put("created_at", auditBean.getCreatedAt());
        }
        if(auditBean.getTenantId() != -1)
            mapOfAudit.put("tenant_id", auditBean.getTenantId());
        if(auditBean.getUserId() != -1)
            mapOfAudit.put("user_id", auditBean.getUserId());
        if(auditBean.getAuditLevel() != null)
            mapOfAudit.put("level", auditBean.getAuditLevel().getLevel());

        // Logs the whole map as JSON, at verbose level, under the tag MAP_JSON.
        Log.v("MAP_JSON", new JSONObject(mapOfAudit).toString());

        return mapOfAudit;
    }

    /**
     * Returns an empty map for a null result, and getMapOfAudit then drops it. Otherwise the
     * connection flag is always present. Example: a speed of 2.5, with quality and error both null
     * and the connection flag false, gives {upload_speed: 2.5, connect_to_wowza_server: false}. A
     * speed of -1 would leave only the flag.
     */
    public Map<String, Object>getMapOfSpeedTest(SpeedTestResult speedTestResult) {
        Map<String, Object> mapOfSpeedTest = new HashMap<String, Object>();
        if(speedTestResult != null){
            if(speedTestResult.getUploadingSpeed() != -1)
                mapOfSpeedTest.put("upload_speed", speedTestResult.getUploadingSpeed());
            if(speedTestResult.getQuality() != null)
                mapOfSpeedTest.put("quality_result", speedTestResult.getQuality().getType());
            if(speedTestResult.getErrorDescription() != null)
                mapOfSpeedTest.put("error_description",speedTestResult.getErrorDescription());
            mapOfSpeedTest.put("connect_to_wowza_server",speedTestResult.isConnectToStreamServer());
        }
        return  mapOfSpeedTest;
    }

    /**
     * A null Wowza gives an empty map. A port of -1 is skipped, while the default of 0 is written
     * as port 0. Each string is written only when it is not null.
     */
    public Map<String, Object> getMapOfWowza(Wowza mWowza) {
        Map<String, Object> mapOfWowza = new HashMap<>();
        if(mWowza != null){
            if(mWowza.getHost() != null)
                mapOfWowza.put("host", mWowza.getHost());
            if(mWowza.getPort() != -1)
                mapOfWowza.put("port", mWowza.getPort());
            if(mWowza.getApplication() != null)
                mapOfWowza.put("application", mWowza.getApplication());
            if(mWowza.getStreamName() != null)
                mapOfWowza.put("stream_name", mWowza.getStreamName());
            if(mWowza.getUser() != null)
                mapOfWowza.put("user", mWowza.getUser());
        }
        return  mapOfWowza;
    }

    /**
     * Returns a map with a single "checksum" entry, or an empty map when the checksum is null or
     * empty.
     */
    public Map<String, Object> getMapOfFileChecksum(String fileChecksum) {
        Map<String, Object> mapOfFileChecksum = new HashMap<>();
        if(fileChecksum != null && !fileChecksum.isEmpty()){
            mapOfFileChecksum.put("checksum", fileChecksum);
        }
        return  mapOfFileChecksum;
    }
    /**
     * A null Application gives an empty map. Each of id, installation_uuid, name and version is
     * added only when it is not null.
     */
    public Map<String, Object> getMapOfApp(Application app){
        Map<String, Object> mapOfApp = new HashMap<String, Object>();
        if(app != null){
            if(app.getId() != null)
                mapOfApp.put("id", app.getId());
            if(app.getInstUUID() != null)
                mapOfApp.put("installation_uuid", app.getInstUUID());
            if(app.getName() != null)
                mapOfApp.put("name", app.getName());
            if(app.getVersion() != null)
                mapOfApp.put("version", app.getVersion());
        }
        return  mapOfApp;
    }

    /**
     * A null Network gives an empty map. At most three keys are written: type, ip_address, and
     * network_carrier, which holds the cellular provider.
     */
    public Map<String, Object> getMapOfNetwork(Network network){
        Map<String, Object> mapOfNetwork;
        mapOfNetwork = new HashMap<String, Object>();
        if(network != null){
            if(network.getType() != null)
                mapOfNetwork.put("type", network.getmNetworkType());
            if(network.getIpAddress() != null)
                mapOfNetwork.put("ip_address", network.getIpAddress());
            if(network.getCellularProvider() != null)
                mapOfNetwork.put("network_carrier", network.getCellularProvider());
        }
        return  mapOfNetwork;
    }

    /**
     * A null Device gives an empty map. The int -1 is widened to -1.0 for the battery comparison,
     * so only exactly -1.0 is skipped; the default of 0.0 is written as battery_status 0.0.
     */
    public Map<String, Object>getMapOfDevice(Device device) {
        Map<String, Object> mapOfDevice = new HashMap<String, Object>();
        if(device != null){
            if(device.getBatteryStatus() != -1)
                mapOfDevice.put("battery_status", device.getBatteryStatus());
            if(device.getDeviceName() != null)
                mapOfDevice.put("device_name", device.getDeviceName());
            if(device.getDeviceType() != null)
                mapOfDevice.put("device_type", device.getDeviceType());
            if(device.getDeviceUUID() != null)
                mapOfDevice.put("device_uuid", device.getDeviceUUID());
            if(device.getOsName() != null)
                mapOfDevice.put("os_name", device.getOsName());
            if(device.getOsVersion() != null)
                mapOfDevice.put("os_version", device.getOsVersion());
            if(device.getOrientation() != null)
                mapOfDevice.put("orientation", device.getOrientation());
        }
        return  mapOfDevice;
    }

    /**
     * A null Video gives an empty map. Example: a new Video with only the resolution set gives
     * resolution, video_bitrate 0.0, frame_rate 0, data_sent 0.0, duration 0.0, audio_bitrate 0,
     * audio_channels 0, audio_recording_status 0 and phone_call_status false. quality_type and
     * demonstration_code are left out because both are null.
     */
    public Map<String, Object> getMapOfVideo(Video video){
        Map<String, Object> mapOfVideo = new HashMap<>();
        if(video != null){
            if(video.getResolution() != null)
                mapOfVideo.put("resolution", video.getResolution());
            if(video.getType() != null)
                mapOfVideo.put("quality_type", video.getType().getType());
            if(video.getBitrate() != -1)
                mapOfVideo.put("video_bitrate", video.getBitrate());
            if(video.getFPS() != -1)
                mapOfVideo.put("frame_rate", video.getFPS());
            if(video.getDataSent() != -1)
                mapOfVideo.put("data_sent", video.getDataSent());
            if(video.getDuration() != -1)
                mapOfVideo.put("duration", video.getDuration());
            if(video.getmAudioBitrate() != -1)
                mapOfVideo.put("audio_bitrate", video.getmAudioBitrate());
            if(video.getmAudioChannels() != -1)
                mapOfVideo.put("audio_channels", video.getmAudioChannels());
            if(video.getmAudioRecordingStatus() != -1)
                mapOfVideo.put("audio_recording_status", video.getmAudioRecordingStatus());
            if(video.getmDemonstrationCode() != null)
                mapOfVideo.put("demonstration_code", video.getmDemonstrationCode());

            // Always written, even when false, so a non-null Video never yields an empty map.
            mapOfVideo.put("phone_call_status", video.isCallStatus());
        }
        return  mapOfVideo;
    }

    /**
     * A null Photo gives an empty map. A size of exactly -1 is skipped.
     */
    public Map<String, Object> getMapOfPhoto(Photo photo){
        Map<String, Object> mapOfPhoto = new HashMap<>();
        if(photo != null){
            if(photo.getResolution() != null)
                mapOfPhoto.put("resolution", photo.getResolution());
            if(photo.getSize() != -1)
                mapOfPhoto.put("size", photo.getSize());
        }
        return  mapOfPhoto;
    }

    /**
     * Latitude and longitude are each written unless they equal -1.0, so a Location that was never
     * set gives {latitude: 0.0, longitude: 0.0}.
     */
    public Map<String, Object> getMapOfLocation(Location gps){
        Map<String, Object> mapOfGPS = new HashMap<>();
        if(gps != null){
            if(gps.getLatitude() != -1)
                mapOfGPS.put("latitude", gps.getLatitude());
            if(gps.getLongitude() != -1)
                mapOfGPS.put("longitude", gps.getLongitude());
        }
        return  mapOfGPS;
    }

    /**
     * Fluent builder whose setters only store values and return this. Nothing is read from
     * AuditUtils until build runs.
     */
    public static class AuditBuilder {
        /**
         * -1 marks an id as not given, and build then replaces it with the value from AuditUtils.
         */
        private int userId = -1;
        private int tenantId = -1;
        private AuditObjectTypeEnum objectType;
        private StatusEnum status;
        private ActionEnum action;
        private AuditLevelEnum auditLevel;
        private String objectKey;
        private String message;

        /**
         * When this stays null, build uses AuditUtils.getVideo instead.
         */
        private Video auditVideo;
        private Photo auditPhoto;
        private SpeedTestResult speedTestResult;
        private String fileChecksum;

        /**
         * Copied into the bean's offline flag, and not used anywhere else in the builder.
         */
        private boolean isOffline = false;

        public AuditBuilder() {
        }

        public AuditBuilder fileChecksum(String fileChecksum){
            this.fileChecksum = fileChecksum;
            return this;
        }

        public AuditBuilder isOffline(boolean isOffline) {
            this.isOffline = isOffline;
            return this;
        }

        public AuditBuilder auditVideo(Video video) {
            auditVideo = video;
            return this;
        }

        public AuditBuilder speedtestResult(SpeedTestResult speedTest) {
            speedTestResult = speedTest;
            return this;
        }

        public AuditBuilder objectType(AuditObjectTypeEnum objType) {
            objectType = objType;
            return this;
        }

        public AuditBuilder auditPhoto(Photo auditPhoto) {
            this.auditPhoto = auditPhoto;
            return this;
        }

        public AuditBuilder objectKey(String key) {
            objectKey = key;
            return this;
        }

        public AuditBuilder message(String msg) {
            message = msg;
            return this;
        }


        public AuditBuilder userId(int id) {
            userId = id;
            return this;
        }

        public AuditBuilder tenantId(int id) {
            tenantId = id;
            return this;
        }

        public AuditBuilder status(StatusEnum status) {
            this.status = status;
            return this;
        }

        public AuditBuilder action(ActionEnum action) {
            this.action = action;
            return this;
        }

        public AuditBuilder auditLevel(AuditLevelEnum auditLevel) {
            this.auditLevel = auditLevel;
            return this;
        }

        /**
         * Application, device, location, network, timestamps, tenant, user and wowza are read from
         * AuditUtils when build runs, so they describe the moment of building, not the moment the
         * builder was filled. A userId or tenantId given to the builder is kept; one not given
         * comes from AuditUtils.
         */
        public AuditBean build(Context context) {
            // Each call creates a new bean, so one builder can build several beans. Reference
            // fields such as a Video are then the same object in every bean it builds.
            AuditBean audit = new AuditBean();
            audit.setAuditApplication(AuditUtils.getApplication(context));
            audit.setAuditDevice(AuditUtils.getDevice(context));
            audit.setAction(action);
            audit.setAuditLevel(auditLevel);
            audit.setAuditLocation(AuditUtils.getLocation());
            audit.setAuditNetwork(AuditUtils.getNetwork(context));
            audit.setAuditObjType(objectType);
            audit.setObjectKey(objectKey);
            audit.setAuditPhoto(auditPhoto);
            audit.setAuditVideo(auditVideo);
            audit.setmFileChecksum(fileChecksum);

            // setAuditStream and setAuditVideo write the same field: the current stream only
            // stands in for a video not given to the builder.
            if (auditVideo == null)
                audit.setAuditStream(AuditUtils.getVideo());
            audit.setCreatedAtLocal(AuditUtils.getCreatedAtLocal());
            audit.setCreatedAt(AuditUtils.getCreatedAt());
            audit.setMessage(message);
            audit.setStatus(status);
            // An id set explicitly to -1 is treated exactly like one never given, so it still
            // falls back to AuditUtils.
            audit.setTenantId(tenantId != -1 ? tenantId : AuditUtils.getTenantId());
            audit.setUserId(userId != -1 ? userId : AuditUtils.getUserId(context));
            // The Wowza details always come from AuditUtils; the builder has no setter for them.
            audit.setmWowza(AuditUtils.getWowza());
            // Taken only from the builder. When it is null, getMapOfAudit writes no "speedtest"
            // key.
            audit.setSpeedtestResult(speedTestResult);

            audit.setIsOfflineMode(isOffline);

            return  audit;
        }

    }
}
