/*
 * Holds a settings object that Gson builds from a JSON payload, keyed by each field's
 * SerializedName, and exposes it mostly through plain getters. A few methods derive values: a
 * recording mode chosen from a string, the check-in timeout in milliseconds, a readiness test for
 * upload settings, and a thumbnail size parsed from a width-x-height string with a fallback.
 * Fields sit between getters in no fixed order; Gson maps by name, so the order does not matter.
 * Absent numeric and boolean keys leave fields at 0 or false, and the Integer getters box those
 * ints, so they never return null.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.error.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class LvgSettings {

    @Expose
    @SerializedName("checkin_timeout")
    private int checkInTimeout;

    @Expose
    @SerializedName("offline_recording_only")
    private boolean offlineRecordingOnly;

    @Expose
    @SerializedName("offline_recording_default_mode")
    private String offlineRecordingDefaultMode;

    /**
     * Only the exact lowercase string "offline" selects OFFLINE_MODE; null, "Offline" or any other
     * value gives ONLINE_MODE. Calling equals on the literal keeps a null field from throwing.
     */
    public WorkStatus getDefaultRecordingMode() {
        return "offline".equals(offlineRecordingDefaultMode) ? WorkStatus.OFFLINE_MODE : WorkStatus.ONLINE_MODE;
    }

    @Expose
    @SerializedName("streaming_server_host")
    private String streamingServerHost;
    @Expose
    @SerializedName("streaming_server_port")
    private int streamingServerPort;
    @Expose
    @SerializedName("heartbeat_interval")
    private int heartbeatInterval;

    public boolean isOfflineRecordingOnly() {
        return offlineRecordingOnly;
    }

    public String getStreamingServerHost() {
        return streamingServerHost;
    }

    public Integer getStreamingServerPort() {
        return streamingServerPort;
    }

    public Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * These credential and database-name fields are returned exactly as received; nothing here
     * checks, trims or transforms them.
     */
    @Expose
    @SerializedName("cloudant_api_key")
    private String cloudantApiKey;

    @Expose
    @SerializedName("cloudant_api_password")
    private String cloudantApiPassword;

    @Expose
    @SerializedName("cloudant_audit_database")
    private String cloudantAuditDatabase;

    @Expose
    @SerializedName("tenant_id")
    private int tenantId;

    @Expose
    @SerializedName("tenant_name")
    private String tenantName;

    @Expose
    @SerializedName("ticket_label")
    private String ticketLabel;

    /**
     * Bandwidth, snapshot resolution, behavior and quality each come in hd, md and ld variants;
     * this class stores all three and leaves the choice of tier to the caller.
     */
    @Expose
    @SerializedName("video_bitrate_offline")
    private int videoBitrateOffline;

    @Expose
    @SerializedName("video_bandwidth_hd")
    private int videoBandwidthHd;

    @Expose
    @SerializedName("video_bandwidth_md")
    private int videoBandwidthMd;

    @Expose
    @SerializedName("video_bandwidth_ld")
    private int videoBandwidthLd;

    /**
     * Snapshot resolutions stay raw strings; only the thumbnail resolution is parsed into width
     * and height here.
     */
    @Expose
    @SerializedName("snapshot_resolution_hd")
    private String snapshotResolutionHd;

    @Expose
    @SerializedName("snapshot_resolution_md")
    private String snapshotResolutionMd;

    @Expose
    @SerializedName("snapshot_resolution_ld")
    private String snapshotResolutionLd;

    @Expose
    @SerializedName("snapshot_behavior_hd")
    private String snapshotBehaviorHd;

    @Expose
    @SerializedName("snapshot_behavior_md")
    private String snapshotBehaviorMd;

    @Expose
    @SerializedName("snapshot_behavior_ld")
    private String snapshotBehaviorLd;

    @Expose
    @SerializedName("snapshot_quality_hd")
    private int snapshotQualityHd;

    @Expose
    @SerializedName("snapshot_quality_md")
    private int snapshotQualityMd;

    @Expose
    @SerializedName("snapshot_quality_ld")
    private int snapshotQualityLd;

    public String getCloudantApiKey() {
        return cloudantApiKey;
    }

    public String getCloudantApiPassword() {
        return cloudantApiPassword;
    }

    public String getCloudantAuditDatabase() {
        return cloudantAuditDatabase;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTicketLabel() {
        return ticketLabel;
    }

    public Integer getVideoBitrateOffline() {
        return videoBitrateOffline;
    }

    public Integer getVideoBandwidthHd() {
        return videoBandwidthHd;
    }

    public Integer getVideoBandwidthMd() {
        return videoBandwidthMd;
    }

    public Integer getVideoBandwidthLd() {
        return videoBandwidthLd;
    }

    public String getSnapshotResolutionHd() {
        return snapshotResolutionHd;
    }

    public String getSnapshotResolutionMd() {
        return snapshotResolutionMd;
    }

    public String getSnapshotResolutionLd() {
        return snapshotResolutionLd;
    }

    public String getSnapshotBehaviorHd() {
        return snapshotBehaviorHd;
    }

    public String getSnapshotBehaviorMd() {
        return snapshotBehaviorMd;
    }

    public String getSnapshotBehaviorLd() {
        return snapshotBehaviorLd;
    }

    public Integer getSnapshotQualityHd() { return snapshotQualityHd; }

    public Integer getSnapshotQualityMd() { return snapshotQualityMd; }

    public Integer getSnapshotQualityLd() { return snapshotQualityLd; }

    /**
     * Treats the stored value as minutes and multiplies by 60 and then 1000: 5 gives 300000. The
     * product is an int, so stored values from 35792 upward exceed Integer.MAX_VALUE and wrap
     * around.
     */
    public int getCheckInTimeoutMs() {
        return checkInTimeout * 60 * 1000;
    }

    public String getAccountUIDLabel() {
        return accountUIDLabel;
    }

    @Expose
    @SerializedName("account_uid_label")
    private String accountUIDLabel;

    public String getReferenceUIDLabel() {
        return referenceUIDLabel;
    }

    @Expose
    @SerializedName("reference_uid_label")
    private String referenceUIDLabel;

    public String getOfflineRecordingDefaultMode() {
        return offlineRecordingDefaultMode;
    }

    public String getTicketSlugRegex() {
        return ticketSlugRegex;
    }

    @Expose
    @SerializedName("ticket_slug_regexp")
    private String ticketSlugRegex;

    /**
     * Returns the stored, unscaled value; getCheckInTimeoutMs gives the millisecond form.
     */
    public int getCheckInTimeout() {
        return checkInTimeout;
    }

    @Expose
    @SerializedName("uploading_access_key")
    private String uploadingAccessKey;

    public String getUploadingAccessKey() {
        return uploadingAccessKey;
    }

    /**
     * Unlike most fields, the upload settings have setters, so their values can be replaced after
     * Gson has filled the object.
     */
    public void setUploadingAccessKey(String uploadingAccessKey) {
        this.uploadingAccessKey = uploadingAccessKey;
    }

    public String getUploadingBucket() {
        return uploadingBucket;
    }

    public void setUploadingBucket(String uploadingBucket) {
        this.uploadingBucket = uploadingBucket;
    }

    public String getUploadingRegion() {
        return uploadingRegion;
    }

    public void setUploadingRegion(String uploadingRegion) {
        this.uploadingRegion = uploadingRegion;
    }

    public String getUploadingIdentityPoolId() {
        return uploadingIdentityPoolId;
    }

    public void setUploadingIdentityPoolId(String uploadingIdentityPoolId) {
        this.uploadingIdentityPoolId = uploadingIdentityPoolId;
    }

    @Expose
    @SerializedName("uploading_bucket")
    private String uploadingBucket;

    @Expose
    @SerializedName("uploading_region")
    private String uploadingRegion;

    @Expose
    @SerializedName("uploading_region_cognito")
    private String uploadingRegionCognito;

    public String getUploadingRegionCognito() {
        return uploadingRegionCognito;
    }

    public void setUploadingRegionCognito(String uploadingRegionCognito) {
        this.uploadingRegionCognito = uploadingRegionCognito;
    }

    @Expose
    @SerializedName("uploading_identity_pool_id")
    private String uploadingIdentityPoolId;

    /**
     * Starts as an empty list, so it stays non-null when the payload has no source_tags key; the
     * getter hands back this same list, not a copy.
     */
    @Expose
    @SerializedName("source_tags")
    private List<SourceTag> sourceTags = new ArrayList<SourceTag>();

    /**
     * True only when the bucket and the cognito region are both non-null and non-empty; the other
     * region, the access key and the identity pool id are not checked. Example: bucket "b" with a
     * cognito region of "" gives false.
     */
    public boolean isAWSUploadSettingReady() {
        return !(uploadingBucket == null || uploadingBucket.isEmpty() || uploadingRegionCognito == null || uploadingRegionCognito.isEmpty());
    }

    public List<SourceTag> getSourceTags() {

        return sourceTags;
    }

    @Expose
    @SerializedName("source_tagging_enabled")
    private boolean isSourceTagsEnabled;

    public boolean isSourceTagsEnabled() {
        return isSourceTagsEnabled;
    }

    @Expose
    @SerializedName("sync_override_enabled")
    private boolean syncOverrideEnabled;

    @Expose
    @SerializedName("sync_override_duration_enabled")
    private boolean syncOverrideDurationEnabled;

    /**
     * Duration and daily time come back as raw strings; nothing here parses them or ties them to
     * their enabled flags.
     */
    @Expose
    @SerializedName("sync_override_duration")
    private String syncOverrideDuration;

    @Expose
    @SerializedName("sync_override_daily_time_enabled")
    private boolean syncOverrideDailyTimeEnabled;

    @Expose
    @SerializedName("sync_override_daily_time")
    private String syncOverrideDailyTime;


    public boolean isSyncOverrideEnabled() {
        return syncOverrideEnabled;
    }

    public boolean isSyncOverrideDurationEnabled() {
        return syncOverrideDurationEnabled;
    }

    public String getSyncOverrideDuration() {
        return syncOverrideDuration;
    }

    public boolean isSyncOverrideDailyTimeEnabled() {
        return syncOverrideDailyTimeEnabled;
    }

    public String getSyncOverrideDailyTime() {
        return syncOverrideDailyTime;
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing LvgSettings;
     * getResolution below creates it.
     */
    public class Resolution {
        public int width, height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @Expose
    @SerializedName("thumbnail_resolution")
    private String thumbnailResolution;

    /**
     * Parses the stored string again on every call, falling back to 480 by 320.
     */
    public Resolution getThumbnailResolution() {
        return getResolution(thumbnailResolution, 480, 320);
    }

    // Parses "<width>x<height>", falling back to the given defaults
    private Resolution getResolution(String str, int default_width, int default_height) {
        Resolution res;
        try {
            // Splits on lowercase x: "640x360" gives 640 and 360, and "640x360x2" also gives 640
            // and 360 because the extra parts are ignored.
            String[] array = str.split("x");
            res = new Resolution(Integer.parseInt(array[0]), Integer.parseInt(array[1]));
        } catch (Exception e) {
            ErrorHandler.getInstance().setError(e, "Can't get resolution from setting");
            res = new Resolution(default_width, default_height);
        }
        return res;
    }

    /**
     * Held as a long; when the key is absent it stays 0.
     */
    @Expose
    @SerializedName("device_low_memory_limit")
    private long deviceLowMemoryLimit;

    public long getDeviceLowMemoryLimit() {
        return deviceLowMemoryLimit;
    }

    public void setDeviceLowMemoryLimit(long deviceLowMemoryLimit) {
        this.deviceLowMemoryLimit = deviceLowMemoryLimit;
    }
}
