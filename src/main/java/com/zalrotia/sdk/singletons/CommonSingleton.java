/*
 * Keeps shared app state for streaming, recording and camera setup in one lazily created instance
 * that callers reach through getInstance. init must run first: it builds the two preference stores
 * and restores server settings saved as JSON, which setServerSetting later replaces and saves
 * again. Most members are plain get/set pairs over fields. A few getters derive values from the
 * current StreamQualityMode and the server settings: snapshot size, compression level and snapshot
 * behavior. The audio getters let a global status override the online and offline channels, and
 * demonstration state is kept in memory but mirrored to preferences so it can be reloaded.
 */
package com.zalrotia.sdk.singletons;

import android.content.Context;
import android.hardware.Camera;

import com.amazonaws.services.s3.AmazonS3;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.beans.CameraInformation;
import com.zalrotia.sdk.constants.ConstantsErrors;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.online.AudioStatusEnum;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.log.audit.AuditBean;
import com.zalrotia.sdk.log.debug.Debug;
import com.zalrotia.sdk.preferences.AppSettingPrefs;
import com.zalrotia.sdk.preferences.ServerSettingPrefs;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.voip.VoipController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.orange_box.storebox.StoreBox;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.RemoteActivationRequest;
import restmodule.models.Video;

/**
 * One instance per process: the constructor is private and getInstance creates it on first call.
 * Fields are plain unless their accessors are synchronized or the field is an AtomicBoolean.
 */
public class CommonSingleton {

    /**
     * Created by the first getInstance call and then returned by every later call.
     */
    private static CommonSingleton sSingleton;

    /**
     * Shared pool for submit, created on its first use and never replaced afterwards.
     */
    private static ExecutorService service;

    /**
     * Counts failed checks in isValidDemonstrationCode since the last successful check; a
     * successful check resets it to 0.
     */
    public static int wrongHashCount = 0;
    private boolean isInForeground = false;
    private AppSettingPrefs appSettingPrefs;
    private ServerSettingPrefs serverSettingPrefs;
    private LvgSettings settings;
    /**
     * True until the first setServerSetting call; only that first call may set the work mode from
     * the server defaults.
     */
    private boolean isFirstSettingSet = true;
    private Context context;

    private boolean isValidAPIVersion = false;
    private long mLastSyncTime = -1;
    private String mPackageName;
    private String mVersionName;


    private String mCurrentNetworkType;

    LvgConf lvgConf;

    private int mQualityBitrate = 0;

    private boolean isProduction = false;


    private AmazonS3 awsClient;

    private Demonstration demonstration;
    private Video video;

    private Map<String, Camera.Size> supportedFrameResolutions;
    private Camera.Size mSelectedFrameSizeSettings = null;
    private int mSelectedFPS = -1;
    private CameraInformation mCameraInfo;
    private boolean isShowLocationDialog = false;

    /**
     * Starting video bitrate of 1000000 until setVideoStreamBitrate changes it.
     */
    private int mVideoStreamBitrate = 1000000;
    private int mAudioStreamBitrate = -1;
    private int mAudioStreamChannels = -1;
    private boolean isCall = false;


    private boolean isStreaming = false;
    private boolean isStreamActivityOpen = false;
    private int mFPS = -1;
    private int mNetworkType = -1;
    private int mCompressLevel = 100;
    /**
     * Snapshot limit that starts at 500; its accessors are synchronized so threads see the latest
     * value.
     */
    private int mSnapshotLimit = 500;
    private double mDurationOfStream = -1;
    private int mHeight = 0;
    private int mWidth = 0;
    private long currentBitrate = -1;
    private long dataSent = -1;


    /**
     * Global status that overrides both channel statuses in getOfflineAudioStatus and
     * getOnlineAudioStatus when it is DISABLE_AUDIO.
     */
    private AudioStatusEnum globalAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum offlineAudioStatus = AudioStatusEnum.RECORDING;
    private AudioStatusEnum onlineAudioStatus = AudioStatusEnum.DISABLE_AUDIO;

    private boolean isRecording = false;
    private StreamQualityMode mStreamQualityMode = StreamQualityMode.STANDARD_QUALITY_MODE;
    private int mBatteryLevel = -1;
    private int mDifferenceValueWiFiSignal = -1;
    private LatLng mCurrentLocation;
    private String mCellularType;
    private String mCellularProvider;
    private int mAvailableBandwidth;
    private String mMacAddress;
    private String mWiFiSSID;

    private String mStreamCode;
    private String mWiFiSSIDName;
    private String mExternalIPAddress;
    private int mVideoId;
    private String mVideoFileName;
    private String mStreamVideoResolution;

    private WorkStatus mAppWorkStatus = WorkStatus.OFFLINE_MODE;

    /**
     * Flags held in AtomicBoolean so a write on one thread is visible to a read on another without
     * locking.
     */
    private AtomicBoolean isFlashlight = new AtomicBoolean(false);

    private BaseDeepLink baseDeepLink;

    private AtomicBoolean isSnapshoterBusy = new AtomicBoolean(false);

    private AtomicBoolean isPitchGauge = new AtomicBoolean(false);

    private boolean isIRCameraActive = false;

    private Gson gson = new Gson();

    private Demonstrations offlineDemonstration;

    private AuditBean.Wowza mWowza;
    private int videoTimerValue;

    private CommonSingleton() {
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public void setIsForeground(boolean isInForeground) {
        this.isInForeground = isInForeground;
    }

    public static CommonSingleton getInstance() {
        if (sSingleton == null) {
            sSingleton = new CommonSingleton();
        }
        return sSingleton;
    }


    /**
     * Must run before any method that touches preferences, because both prefs fields stay null
     * until here. Saved settings JSON is parsed back into settings, so getServerSetting works
     * after a restart even before the server is contacted again.
     */
    public void init(Context context) {
        this.context = context;
        appSettingPrefs = StoreBox.create(this.context, AppSettingPrefs.class);
        serverSettingPrefs = StoreBox.create(this.context, ServerSettingPrefs.class);
        if (serverSettingPrefs.getSettings() != null) {
            this.settings = gson.fromJson(serverSettingPrefs.getSettings(), LvgSettings.class);
        }

    }

    /**
     * On the first call only, the work mode comes from the server's default recording mode, and
     * offline-only forces OFFLINE_MODE. Later calls keep whatever mode was chosen meanwhile and
     * only replace and save the settings. The saved JSON is what init restores on the next start.
     */
    public synchronized void setServerSetting(LvgSettings serverSettings) {
        if (isFirstSettingSet) {
            mAppWorkStatus = serverSettings.getDefaultRecordingMode();
            if (serverSettings.isOfflineRecordingOnly()) {
                mAppWorkStatus = WorkStatus.OFFLINE_MODE;
            }
        }
        this.isFirstSettingSet = false;
        this.settings = serverSettings;
        serverSettingPrefs.setSettings(gson.toJson(serverSettings));
    }

    /**
     * Throws instead of returning null, so callers need not null-check, but any call before init
     * restores settings or setServerSetting runs fails.
     */
    public LvgSettings getServerSetting() {
        if (this.settings == null) {
            throw new RuntimeException("Setting is null");
        }
        return this.settings;
    }


    public AppSettingPrefs getAppSetting() {
        return this.appSettingPrefs;
    }

    public static Debug getDebug() {
        return Debug.getInstance();
    }


    public boolean isShowLocationDialog() {
        return this.isShowLocationDialog;
    }

    public void setIsShowLocationDialog(boolean isShowLocationDialog) {
        this.isShowLocationDialog = isShowLocationDialog;
    }

    public int getSelectedFPS() {
        return mSelectedFPS;
    }

    public void setSelectedFPS(int selectedFPS) {
        this.mSelectedFPS = selectedFPS;
    }

    /**
     * Creates and keeps an empty map on first call, so callers can add to the result without a
     * null check.
     */
    public Map<String, Camera.Size> getSupportedFrameResolutions() {
        if (supportedFrameResolutions == null)
            supportedFrameResolutions = new HashMap<>();

        return supportedFrameResolutions;
    }

    public void setSupportedFrameResolutions(Map<String, Camera.Size> supportedFrameResolutions) {
        this.supportedFrameResolutions = supportedFrameResolutions;
    }

    public Camera.Size getSelectedFrameSizeSettings() {
        return mSelectedFrameSizeSettings;
    }

    public void setSelectedFrameSizeSettings(Camera.Size selectedOpt) {
        this.mSelectedFrameSizeSettings = selectedOpt;
    }


    public boolean isProduction() {
        return isProduction;
    }

    public void setProduction(boolean production) {
        isProduction = production;
    }


    public int getQualityBitrate() {
        return mQualityBitrate;
    }

    public void setQualityBitrate(int qualityBitrate) {
        mQualityBitrate = qualityBitrate;
    }


    /**
     * Creates a default CameraInformation on first access and keeps it until setCameraInfo
     * replaces it.
     */
    public CameraInformation getCameraInfo() {
        if (mCameraInfo == null) {
            mCameraInfo = new CameraInformation();
        }
        return mCameraInfo;
    }

    public void setCameraInfo(CameraInformation cameraInfo) {
        this.mCameraInfo = cameraInfo;
    }

    public String getPackageName() {
        // Returns "" rather than null when no package name is set.
        return mPackageName == null ? "" : mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Returns "" rather than null when no version name is set.
     */
    public String getVersionName() {
        return mVersionName == null ? "" : mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }


    public boolean isValidAPIVersion() {
        return this.isValidAPIVersion;
    }

    public void setValidAPIVersion(boolean validAPIVersion) {
        this.isValidAPIVersion = validAPIVersion;
    }

    public long getLastSyncTime() {
        return mLastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.mLastSyncTime = lastSyncTime;
    }


    /*
     * @startDemonstration method;
     * start mark demonstration;
     */
    public void startDemonstration() {
        // Records the start time in preferences, so it survives the in-memory flag being lost.
        appSettingPrefs.setBeginStreamTime(System.currentTimeMillis());
        setIsStreaming(true);
    }

    /*
     * @stopDemonstration method;
     * stop mark demonstration;
     */
    public void stopDemonstration(boolean pause) {
        // Clearing video here means the next stream needs a fresh setVideo.
        video = null;
        // The streaming flag takes the value of pause, so stopDemonstration(true) leaves
        // isStreaming true and stopDemonstration(false) clears it.
        setIsStreaming(pause);
        // The stored ID is cleared, and the end time saved next is what isValidDemonstration
        // measures its window from.
        appSettingPrefs.setID("");
        appSettingPrefs.setEndStreamTime(System.currentTimeMillis());
    }

    /*
     * @isValidDemonstration method;
     * check valid demonstration;
     */

    public boolean isValidDemonstration() {
        // Only the in-memory demonstration counts here; unlike getDemonstration, this does not
        // reload it from preferences. Example: if the stream ended 240000 ms ago, 240000 <= 300000
        // and the result is true; at 301000 ms it is false.
        if (demonstration != null) {
            long lastUsedTime = appSettingPrefs.getEndStreamTime();
            // still valid within five minutes of the stream end
            if (System.currentTimeMillis() - lastUsedTime <= 300000L) {
                return true;
            }
        }
        return false;
    }

    public Demonstration getDemonstration() {
        // Lazily restores the demonstration from its saved JSON; returns null when nothing is
        // cached or saved.
        if (demonstration == null) {
            if (appSettingPrefs.getDemonstration() == null) {
                return null;
            }
            demonstration = gson.fromJson(appSettingPrefs.getDemonstration(), Demonstration.class);
        }
        return demonstration;
    }

    /**
     * Passing null clears both the cached object and the saved JSON, because a null string is
     * written to preferences. Any current video is dropped since it belonged to the previous
     * demonstration.
     */
    public void setDemonstration(Demonstration demonstration) {
        this.demonstration = demonstration;
        String demonstrationJson = null;
        if (this.demonstration != null) {
            demonstrationJson = gson.toJson(demonstration);
        }
        appSettingPrefs.setDemonstration(demonstrationJson);
        video = null;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
        // Stamps the creation time when the video is set, so the stored time reflects assignment
        // rather than the caller's object.
        this.video.setCreateDate(System.currentTimeMillis());
    }


    public static boolean isValidDemonstrationCode(String code) {
        // Codes without "-" pass with no check and leave wrongHashCount unchanged. Codes with "-"
        // are checked against the current stream code. A failed check adds one to the counter,
        // reports ERROR_VIDEO_EQ_HASHES and returns false. A successful check logs a message and
        // resets the counter to 0.
        if (code.contains("-")) {
            if (!validateDemonstrationCode(code)) {
                wrongHashCount++;
                ErrorHandler.getInstance().setError(null, ConstantsErrors.ERROR_VIDEO_EQ_HASHES);
                EventDebugLog.postLogMessage(ConstantsErrors.ERROR_VIDEO_EQ_HASHES);

                return false;
            } else {
                EventDebugLog.postLogMessage("Video hashes is equals");
                wrongHashCount = 0;
            }
        }
        return true;
    }


    /**
     * Derives one value from the given code and one from the current stream code using CommonUtils
     * helpers, and returns their comparison. It returns false at once when no stream code has been
     * set.
     */
    public static boolean validateDemonstrationCode(String hashcode) {
        String codeSha1 = CommonUtils.getSha1CodeByHash(hashcode);
        String streamCode = getInstance().getStreamCode();
        if (streamCode == null) {
            return false;
        }
        String streamCodeSha1 = CommonUtils.getSha1ByString(streamCode);
        return CommonUtils.checkHashCodes(streamCodeSha1, codeSha1);
    }

    public AudioStatusEnum getGlobalAudioStatus() {
        return this.globalAudioStatus;
    }

    public AudioStatusEnum getOfflineAudioStatus() {
        // A disabled global status wins; otherwise the offline channel's own status is returned.
        return this.globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO ? this.globalAudioStatus : this.offlineAudioStatus;
    }

    public void setOfflineAudioStatus(AudioStatusEnum status) {
        this.offlineAudioStatus = status;
    }

    public AudioStatusEnum getOnlineAudioStatus() {
        return this.globalAudioStatus == AudioStatusEnum.DISABLE_AUDIO ? this.globalAudioStatus : onlineAudioStatus;
    }

    public void setOnlineAudioStatus(AudioStatusEnum status) {
        this.onlineAudioStatus = status;
    }

    /**
     * Changes only channels that are not already disabled, and does nothing while the global
     * status is disabled. Example: online is DISABLE_AUDIO and offline is RECORDING; calling with
     * false makes offline DISABLE_AUDIO and leaves online alone. A later call with true changes
     * neither, because both channels are now disabled; only the setters can turn them back on.
     */
    public void updateIsAudioEnable(boolean isEnable) {
        AudioStatusEnum status = isEnable ? AudioStatusEnum.RECORDING : AudioStatusEnum.DISABLE_AUDIO;
        if (globalAudioStatus != AudioStatusEnum.DISABLE_AUDIO) {
            if (onlineAudioStatus != AudioStatusEnum.DISABLE_AUDIO) {
                onlineAudioStatus = status;
            }
            if (offlineAudioStatus != AudioStatusEnum.DISABLE_AUDIO) {
                offlineAudioStatus = status;
            }
        }
    }

    public boolean isStreaming() {
        return this.isStreaming;
    }

    public void setIsStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }


    public int getHeight() {
        return this.mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * Reads under the instance lock, while setCurrentBitrate writes without it.
     */
    public synchronized long getCurrentBitrate() {
        return this.currentBitrate;
    }

    public void setCurrentBitrate(long currentBitrate) {
        this.currentBitrate = currentBitrate;
    }

    public int getAudioStreamChannels() {
        return this.mAudioStreamChannels;
    }

    public void setAudioStreamChannels(int audioStreamChannels) {
        this.mAudioStreamChannels = audioStreamChannels;
    }

    public double getDurationOfStream() {
        return mDurationOfStream;
    }

    public void setDurationOfStream(double durationOfStream) {
        this.mDurationOfStream = durationOfStream;
    }

    public void setExternalIP(String host) {
        this.mExternalIPAddress = host;
    }

    public String getExternalIP() {
        return this.mExternalIPAddress;
    }

    public int getVideoId() {
        return this.mVideoId;
    }

    public void setVideoId(int videoId) {
        this.mVideoId = videoId;
    }

    public String getVideoFileName() {
        return this.mVideoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.mVideoFileName = videoFileName;
    }

    public String getStreamVideoResolution() {
        return this.mStreamVideoResolution;
    }

    public void setStreamVideoResolution(String streamVideoResolution) {
        this.mStreamVideoResolution = streamVideoResolution;
    }

    public String getCurrentNetworkType() {
        // Stores "Unknown" on first read when no type was set, so later reads return that same
        // string until setCurrentNetworkType replaces it.
        if (mCurrentNetworkType == null) {
            mCurrentNetworkType = "Unknown";
        }
        return mCurrentNetworkType;
    }

    public AuditBean.Wowza getWowza() {
        return this.mWowza;
    }

    public void setWowza(AuditBean.Wowza wowza) {
        this.mWowza = wowza;
    }

    public synchronized int getSnapshotLimit() {
        return mSnapshotLimit;
    }

    public synchronized void setSnapshotLimit(int snapshotLimit) {
        this.mSnapshotLimit = snapshotLimit;
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(int networkType) {
        this.mNetworkType = networkType;
    }

    public boolean isCall() {
        return isCall;
    }

    public void setCall(boolean call) {
        isCall = call;
    }

    public void setCurrentNetworkType(String currentNetworkType) {
        this.mCurrentNetworkType = currentNetworkType;
    }

    public int getVideoStreamBitrate() {
        return mVideoStreamBitrate;
    }

    public void setVideoStreamBitrate(int videoStreamBitrate) {
        this.mVideoStreamBitrate = videoStreamBitrate;
    }

    public int getAudioStreamBitrate() {
        return mAudioStreamBitrate;
    }

    public void setAudioStreamBitrate(int audioStreamBitrate) {
        this.mAudioStreamBitrate = audioStreamBitrate;
    }

    public int getFPS() {
        return this.mFPS;
    }

    public void setFPS(int framerate) {
        this.mFPS = framerate;
    }

    public StreamQualityMode getStreamQualityMode() {
        return this.mStreamQualityMode;
    }

    public void setStreamQualityMode(StreamQualityMode streamQualityMode) {
        this.mStreamQualityMode = streamQualityMode;
    }

    public String getWiFiSSIDName() {
        return mWiFiSSIDName;
    }

    public void setWiFiSSIDName(String ssidName) {
        this.mWiFiSSIDName = ssidName;
    }

    public synchronized String getStreamCode() {
        return mStreamCode;
    }

    public synchronized void setStreamCode(String streamCode) {
        this.mStreamCode = streamCode;
    }


    /**
     * Picks the snapshot quality for the current mode from the server settings: HD for
     * HIGH_QUALITY_MODE, MD for STANDARD_QUALITY_MODE, and LD for LOW_QUALITY_MODE and any other
     * mode. The choice is also stored in mCompressLevel. getServerSetting throws when no settings
     * are loaded.
     */
    public int getCompressLevel(Context ctx) {
        LvgSettings settings = getServerSetting();
        if (settings != null) {
            if (mStreamQualityMode == StreamQualityMode.HIGH_QUALITY_MODE) {
                mCompressLevel = settings.getSnapshotQualityHd();
            } else if (mStreamQualityMode == StreamQualityMode.STANDARD_QUALITY_MODE) {
                mCompressLevel = settings.getSnapshotQualityMd();
            } else if (mStreamQualityMode == StreamQualityMode.LOW_QUALITY_MODE) {
                mCompressLevel = settings.getSnapshotQualityLd();
            } else {
                mCompressLevel = settings.getSnapshotQualityLd();
            }
        } else {
            // The fixed levels are 95 for high, 90 for standard and 80 for low or other modes.
            if (mStreamQualityMode == StreamQualityMode.HIGH_QUALITY_MODE) {
                mCompressLevel = 95;
            } else if (mStreamQualityMode == StreamQualityMode.STANDARD_QUALITY_MODE) {
                mCompressLevel = 90;
            } else if (mStreamQualityMode == StreamQualityMode.LOW_QUALITY_MODE) {
                mCompressLevel = 80;
            } else {
                mCompressLevel = 80;
            }
        }
        return mCompressLevel;
    }

    public void setCompressLevel(int compressLevel) {
        mCompressLevel = compressLevel;
    }


    /**
     * Reads the mode's "WxH" resolution string from the server settings and parses the part before
     * the first "x". Example: "1280x720" gives 1280. A null string or one without "x" gives 1080.
     * Non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    public int getSnapshotWidth() {
        if (mStreamQualityMode == StreamQualityMode.HIGH_QUALITY_MODE) {
            String conf = getServerSetting().getSnapshotResolutionHd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(0, index));
            }
        } else if (mStreamQualityMode == StreamQualityMode.STANDARD_QUALITY_MODE) {
            String conf = getServerSetting().getSnapshotResolutionMd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(0, index));
            }
        } else {
            String conf = getServerSetting().getSnapshotResolutionLd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(0, index));
            }
        }
        return 1080;
    }


    /**
     * Same parsing as getSnapshotWidth, but takes the part after the first "x". Example:
     * "1280x720" gives 720. A null string or one without "x" gives 1920.
     */
    public int getSnapshotHeight() {
        if (mStreamQualityMode == StreamQualityMode.HIGH_QUALITY_MODE) {
            String conf = getServerSetting().getSnapshotResolutionHd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(index + 1, conf.length()));
            }
        } else if (mStreamQualityMode == StreamQualityMode.STANDARD_QUALITY_MODE) {
            String conf = getServerSetting().getSnapshotResolutionMd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(index + 1, conf.length()));
            }
        } else {
            String conf = getServerSetting().getSnapshotResolutionLd();
            if ((conf != null) && (conf.contains("x"))) {
                int index = conf.indexOf("x");
                return Integer.parseInt(conf.substring(index + 1, conf.length()));
            }
        }
        return 1920;
    }


    /**
     * Only the exact text snapshots_in_background, in any letter case, selects
     * SNAPSHOT_IN_BACKGROUND for the current mode; any other value selects PAUSE_FOR_SNAPSHOT.
     * With no settings loaded, the result is background.
     */
    public SnapshotBehavior getSnapshotBehavior() {
        if (settings != null) {
            if (mStreamQualityMode == StreamQualityMode.HIGH_QUALITY_MODE) {

                return getServerSetting().getSnapshotBehaviorHd().equalsIgnoreCase("snapshots_in_background") ?
                        SnapshotBehavior.SNAPSHOT_IN_BACKGROUND :
                        SnapshotBehavior.PAUSE_FOR_SNAPSHOT;

            } else if (mStreamQualityMode == StreamQualityMode.STANDARD_QUALITY_MODE) {

                return getServerSetting().getSnapshotBehaviorMd().equalsIgnoreCase("snapshots_in_background") ?
                        SnapshotBehavior.SNAPSHOT_IN_BACKGROUND :
                        SnapshotBehavior.PAUSE_FOR_SNAPSHOT;

            } else {

                return getServerSetting().getSnapshotBehaviorLd().equalsIgnoreCase("snapshots_in_background") ?
                        SnapshotBehavior.SNAPSHOT_IN_BACKGROUND :
                        SnapshotBehavior.PAUSE_FOR_SNAPSHOT;
            }

        }
        return SnapshotBehavior.SNAPSHOT_IN_BACKGROUND;

    }


    public WorkStatus getAppWorkStatus() {
        // The BASE library variant always reports ONLINE_MODE, whatever mode is stored.
        return CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE ? WorkStatus.ONLINE_MODE : mAppWorkStatus;
    }

    public void setAppWorkStatus(WorkStatus appWorkStatus) {
        // The stored mode is refused only when the request is ONLINE_MODE, the server allows
        // offline recording only, and the configuration does not force manual switching. In that
        // case a RuntimeException is thrown and the mode is left unchanged. Needs both lvgConf and
        // the settings to be set.
        if (getLvgConf().isForceManualSwitchRecordMode() || !getServerSetting().isOfflineRecordingOnly() ||
                appWorkStatus != WorkStatus.ONLINE_MODE) {
            mAppWorkStatus = appWorkStatus;
        } else {
            throw new RuntimeException("Offline mode allow only, try set online mode");
        }
    }


    public boolean isFlashlight() {
        return isFlashlight.get();
    }

    public void setIsFlashlight(boolean enabled) {
        this.isFlashlight.set(enabled);
    }

    public int getDifferenceValueWiFiSignal() {
        return mDifferenceValueWiFiSignal;
    }

    public void setDifferenceValueWiFiSignal(int differenceValueWiFiSignal) {
        mDifferenceValueWiFiSignal = differenceValueWiFiSignal;
    }

    public LatLng getCurrentLocation() {
        // Asks CommonUtils for a location using the context from init the first time. A non-null
        // result is cached until setCurrentLocation replaces it.
        if (mCurrentLocation == null) {
            mCurrentLocation = CommonUtils.getLocationLatLng(context);
        }
        return mCurrentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        mCurrentLocation = currentLocation;
    }

    public String getCellularType() {
        return mCellularType;
    }

    public void setCellularType(String cellularType) {
        this.mCellularType = cellularType;
    }

    public String getCellularProvider() {
        return mCellularProvider;
    }

    public void setCellularProvider(String cellularProvider) {
        mCellularProvider = cellularProvider;
    }

    public int getAvailableBandwidth() {
        return mAvailableBandwidth;
    }

    public void setAvailableBandwidth(int availableBandwidth) {
        mAvailableBandwidth = availableBandwidth;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getWiFiSSID() {
        return mWiFiSSID;
    }

    public void setWiFiSSID(String ssId) {
        mWiFiSSID = ssId;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public Long getCurrentTicketId() {
        return getAppSetting().getTicketId();
    }


    public enum SnapshotBehavior {
        SNAPSHOT_IN_BACKGROUND, PAUSE_FOR_SNAPSHOT
    }

    public void setCurrentTicketId(Long currentSelectTicket) {
        getAppSetting().setTicketId(currentSelectTicket);
    }


    public LvgConf getLvgConf() {
        return lvgConf;
    }

    public void setLvgConf(LvgConf configuration) {
        lvgConf = configuration;
    }


    public void updateCheckInTimestamp() {
        getAppSetting().setLastCheckInTime(System.currentTimeMillis());
    }


    public boolean isExpireCheckInTimestamp() {
        // A stored time of 0 counts as never checked in, so it is not expired. Example: with a
        // timeout of 60000 ms and the last check-in 70000 ms ago, 70000 > 60000 and the result is
        // true.
        return getAppSetting().getLastCheckInTime() != 0 && (System.currentTimeMillis() - getAppSetting().getLastCheckInTime() > settings.getCheckInTimeoutMs());
    }


    public LibraryVariants getAppType() {
        return LvgAppTypeSettings.LIBRARY_VARIANT;
    }


    /**
     * Runs the task on the shared cached pool, which adds threads as needed. The returned Future
     * lets the caller wait for or cancel it.
     */
    public static Future submit(Runnable task) {
        if (service == null) {
            service = Executors.newCachedThreadPool();
        }
        return service.submit(task);
    }


    public boolean isValidRecord() {
        // True when the last offline recording time saved in preferences is no more than 300000 ms
        // old.
        long lastUsedTime = getAppSetting().getOfflineLastRecord();
        return System.currentTimeMillis() - lastUsedTime <= 300000L;
    }

    public void setOfflineLastRecord(long currentTimeMillis) {
        getAppSetting().setOfflineLastRecord(currentTimeMillis);
    }

    public synchronized int getVideoTimerValue() {
        return videoTimerValue;
    }

    public synchronized void setVideoTimerValue(int videoTimerValue) {
        this.videoTimerValue = videoTimerValue;
    }

    public Demonstrations startOfflineDemonstration(Claims currentStream) {
        // Three cases. With no local demonstration yet, one is created. For the same claim id, it
        // is reused and its update time is refreshed and saved if it was updated less than 300000
        // ms ago; otherwise a new one replaces it. A different claim always gets a new one.
        // Example: same id, last update 120000 ms ago, so it is reused.
        if (offlineDemonstration == null) {
            offlineDemonstration = Demonstrations.createLocalDemonstration(currentStream);
        } else if (offlineDemonstration.getClaims().getId().equals(currentStream.getId())) {
            long lastUpdateTime = offlineDemonstration.getUpdateAt().getTime();
            // reuse the same claim's demonstration if it was updated within five minutes
            if (System.currentTimeMillis() < lastUpdateTime + 300000L) {
                offlineDemonstration.setUpdateAt(new Date());
                offlineDemonstration.save();
            } else {
                offlineDemonstration = Demonstrations.createLocalDemonstration(currentStream);
            }
        } else {
            offlineDemonstration = Demonstrations.createLocalDemonstration(currentStream);
        }
        return offlineDemonstration;
    }


    /**
     * The argument is not read. The current local demonstration, if any, gets a new update time
     * and is saved, which restarts the reuse window in startOfflineDemonstration. Returns null
     * when none was started.
     */
    public Demonstrations stopOfflineDemonstration(Claims currentStream) {
        if (offlineDemonstration != null) {
            offlineDemonstration.setUpdateAt(new Date());
            offlineDemonstration.save();
        }
        return offlineDemonstration;
    }

    public synchronized void setAwsClient(AmazonS3 awsClient) {
        this.awsClient = awsClient;
    }

    public synchronized AmazonS3 getAwsClient() {
        return awsClient;
    }

    public boolean isStreamActivityOpen() {
        return isStreamActivityOpen;
    }

    /**
     * Open and close only set the flag; callers must pair them so isStreamActivityOpen matches the
     * screen state.
     */
    public void streamActivityOpen() {
        isStreamActivityOpen = true;
    }

    public void streamActivityClose() {
        isStreamActivityOpen = false;
    }


    public BaseDeepLink getBaseDeepLink() {
        return baseDeepLink;
    }

    public void setBaseDeepLink(BaseDeepLink deepLink) {
        baseDeepLink = deepLink;
    }


    public boolean isSnapshoterBusy() {
        return isSnapshoterBusy.get();
    }

    public void setSnapshoterBusy(boolean busy) {
        this.isSnapshoterBusy.set(busy);
    }


    public RemoteActivationRequest getRemoteActivationRequest() {
        // Builds a status request from the stored push token and the context from init. The
        // flashlight and GPS states are read live each time the request is built.
        String gcmId = VoipController.getPrefs().getGcmToken();

        RemoteActivationRequest request = RemoteActivationRequest.create(context, gcmId);

        request.state.flashlight = isFlashlight() ? RemoteActivationRequest.ON : RemoteActivationRequest.OFF;

        // the snapshoter is always reported as ready
        request.state.snapshoter = RemoteActivationRequest.READY;

        request.state.gps = CommonUtils.isEnabledGPS(context) ? RemoteActivationRequest.ON : RemoteActivationRequest.OFF;

        return request;
    }

    public boolean isPitchGauge() {
        return isPitchGauge.get();
    }

    public void setIsPitchGauge(boolean enabled) {
        this.isPitchGauge.set(enabled);
    }

    public boolean isIRCameraActive() {
        return isIRCameraActive;
    }

    public void setIRCameraActive(boolean state) {
        isIRCameraActive = state;
    }
}
