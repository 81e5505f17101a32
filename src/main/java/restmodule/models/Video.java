/*
 * Holds a video record mapped from JSON: ids, upload policy, signature and key, streaming
 * settings, remote activation, media and network statistics, and latency figures. Most members are
 * plain getters and setters. The two duration getters scale the stored double by 1000 and truncate
 * it to a long. isSettingValid tells whether both the streaming host and the streaming port
 * arrived. createDate is the only field with no Expose annotation, and it is filled only through
 * its setter.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Video {

    @Expose
    @SerializedName("demonstration_id")
    private Integer demonstrationId;
    @Expose
    private Integer id;
    @Expose
    @SerializedName("uuid_hash")
    private String videoUUID;
    /**
     * The upload policy, signature and key are reached only through the getAwsPolicy,
     * getAwsSignature and getAwsKey accessors, whose names differ from these fields.
     */
    @Expose
    @SerializedName("uploading_policy")
    private String policy;
    @Expose
    @SerializedName("uploading_signature")
    private String signature;
    @Expose
    @SerializedName("uploading_key")
    private String key;
    @Expose
    @SerializedName("remote_activation")
    private RemoteActivationResponse remoteActivation;
    /**
     * This raw double is read only through getTotalDuration, which returns it scaled to a long.
     */
    @Expose
    @SerializedName("total_duration")
    private double totalDuration;
    @Expose
    @SerializedName("settings")
    private Settings settings;
    /**
     * Carries no Expose or SerializedName annotation; setCreateDate is the only place shown that
     * writes it.
     */
    private long createDate;
    @Expose
    private String state;
    /**
     * Latitude and longitude are kept as strings here, unlike the Double coordinates in Ticket.
     */
    @Expose
    private String latitude;
    @Expose
    private String longitude;
    /**
     * Primitive fields like this one default to 0 when their key is absent, while the Integer
     * fields stay null.
     */
    @Expose
    @SerializedName("total_size")
    private int serverTotalSize;
    @Expose
    private Integer width;
    @Expose
    private Integer height;
    @Expose
    @SerializedName("avg_fps")
    private Integer avgFps;
    @Expose
    @SerializedName("avg_quality")
    private String avgQuality;
    @Expose
    @SerializedName("file_checksum")
    private String fileChecksum;
    @Expose
    @SerializedName("file_size")
    private Integer fileSize;
    /**
     * Like totalDuration, this is read through a getter that scales it by 1000 and truncates.
     */
    @Expose
    @SerializedName("adjusted_duration")
    private double serverAdjustedDuration;
    @Expose
    @SerializedName("total_frames")
    private int serverTotalFrames;
    @Expose
    @SerializedName("video_bitrate")
    private Integer videoBitrate;
    @Expose
    @SerializedName("audio_channels")
    private Integer audioChannels;
    @Expose
    @SerializedName("audio_bitrate")
    private Integer audioBitrate;
    @Expose
    @SerializedName("audio_recording_status")
    private String audioRecordingStatus;
    @Expose
    @SerializedName("network_type")
    private String networkType;
    @Expose
    @SerializedName("network_carrier")
    private String networkCarrier;
    @Expose
    @SerializedName("ip_address")
    private String ipAddress;
    @Expose
    @SerializedName("created_at")
    private String createdAt;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;
    /**
     * Has a getter but no setter, so outside code can read it but not change it.
     */
    @SerializedName("wowza_latency")
    @Expose
    private double wowzaLatency;
    /**
     * Public and without accessors; its values are read straight from the nested object.
     */
    @SerializedName("latency_data")
    @Expose
    public LatencyData latencyData;

    /**
     * Returns true only when the settings object, its host and its port are all non-null. For
     * example, settings with a host but a null port give false. Checking this first lets callers
     * use getSettings() and its getters without a null check at each step.
     */
    public boolean isSettingValid() {
        return settings != null && settings.streamingServerHost != null && settings.streamingServerPort != null;
    }

    public RemoteActivationResponse getRemoteActivation() {
        return remoteActivation;
    }

    public void setRemoteActivation(RemoteActivationResponse remoteActivation) {
        this.remoteActivation = remoteActivation;
    }

    /**
     * Scales by 1000 and truncates toward zero: 2.5 gives 2500, and 0.0004 gives 0.
     */
    public long getTotalDuration() {
        return (long) (totalDuration*1000);
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public double getWowzaLatency() {
        return wowzaLatency;
    }

    public int getServerTotalSize() {
        return serverTotalSize;
    }

    public void setServerTotalSize(int serverTotalSize) {
        this.serverTotalSize = serverTotalSize;
    }

    public int getServerTotalFrames() {
        return serverTotalFrames;
    }

    public void setServerTotalFrames(int serverTotalFrames) {
        this.serverTotalFrames = serverTotalFrames;
    }

    /**
     * Uses the same scaling as getTotalDuration: 1.25 gives 1250.
     */
    public long getServerAdjustedDuration() {
        return (long) (serverAdjustedDuration*1000);
    }

    public void setServerAdjustedDuration(double serverAdjustedDuration) {
        this.serverAdjustedDuration = serverAdjustedDuration;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public void setVideoUUID(String videoUUID) {
        this.videoUUID = videoUUID;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getAvgFps() {
        return avgFps;
    }

    public void setAvgFps(Integer avgFps) {
        this.avgFps = avgFps;
    }

    public String getAvgQuality() {
        return avgQuality;
    }

    public void setAvgQuality(String avgQuality) {
        this.avgQuality = avgQuality;
    }

    public String getFileChecksum() {
        return fileChecksum;
    }

    public void setFileChecksum(String fileChecksum) {
        this.fileChecksum = fileChecksum;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(Integer videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public Integer getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(Integer audioChannels) {
        this.audioChannels = audioChannels;
    }

    public Integer getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(Integer audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public String getAudioRecordingStatus() {
        return audioRecordingStatus;
    }

    public void setAudioRecordingStatus(String audioRecordingStatus) {
        this.audioRecordingStatus = audioRecordingStatus;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public void setNetworkCarrier(String networkCarrier) {
        this.networkCarrier = networkCarrier;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Returns the value read from "uploading_key"; the Aws prefix appears only in these accessor
     * names.
     */
    public String getAwsKey() {
        return key;
    }

    public void setAwsKey(String key) {
        this.key = key;
    }

    public String getAwsPolicy() {
        return policy;
    }

    public void setAwsPolicy(String policy) {
        this.policy = policy;
    }

    public String getAwsSignature() {
        return signature;
    }

    public void setAwsSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Holds the streaming server host and port. It has only getters, so outside code can read
     * these values but not replace them.
     */
    public class Settings {
        @Expose
        @SerializedName("streaming_server_port")
        private Integer streamingServerPort;
        @SerializedName("streaming_server_host")
        @Expose
        private String streamingServerHost;

        public String getStreamingServerHost() {
            return streamingServerHost;
        }

        public Integer getStreamingServerPort() {
            return streamingServerPort;
        }
    }

    /**
     * Its fields carry neither Expose nor SerializedName, unlike the other mapped fields of Video,
     * so any mapping of them depends on the field names themselves.
     */
    public class LatencyData {
        public int level;
        public double bitrate;
        public double quality;
        public double latency;
    }
}
