/*
 * Declares the app-wide settings that StoreBox stores in the APP_SETTING_PREFERENCES file, each
 * getter and setter pair sharing one key string, with writes made through SharedPreferences apply.
 * The stored key, not the method name, identifies a value, so changing a key string leaves earlier
 * values unread.
 */
package com.zalrotia.sdk.preferences;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

@SaveOption(SaveMode.APPLY)
@FilePreferences("APP_SETTING_PREFERENCES")
public interface AppSettingPrefs {

    @KeyByString("UID")
    void setUidDevice(String uid);

    @KeyByString("UID")
    String getUidDevice();

    @KeyByString("ID")
    void setID(String id);

    @KeyByString("ID")
    String getID();

    @KeyByString("API_TOKEN")
    void setApiToken(String token);

    @KeyByString("API_TOKEN")
    String getApiToken();

    /**
     * Read by Debug, which reports debuggable only outside production and mirrors this flag into
     * RestManager.
     */
    @KeyByString("IS_DEBUG")
    void setDebug(boolean isDebug);

    @KeyByString("IS_DEBUG")
    boolean isDebug();

    @KeyByString("FIRST_RUN_APP")
    void setFirstRunApp(boolean firstRun);

    @KeyByString("FIRST_RUN_APP")
    boolean isFirstRunApp();

    @KeyByString("AGREE")
    void setAgree(boolean agree);

    @KeyByString("AGREE")
    boolean getAgree();

    /**
     * Boxed Long, unlike the other long values here.
     */
    @KeyByString("TICKET_ID")
    void setTicketId(Long id);

    @KeyByString("TICKET_ID")
    Long getTicketId();


    @KeyByString("IS_SUPPORT_AUTOFOCUS")
    void setSupportAutoFocus(boolean isSupport);

    @KeyByString("IS_SUPPORT_AUTOFOCUS")
    boolean isSupportAutoFocus();

    @KeyByString("FRAME")
    void setFrame(String frame);

    @KeyByString("FRAME")
    String getFrame();

    @KeyByString("HINT_SEEN")
    boolean isHintSeen();

    @KeyByString("HINT_SEEN")
    void setHintSeen(boolean isSeen);

    @KeyByString("REF_DEMONSTRATION_OBJ")
    void setDemonstration(String demonstration);

    @KeyByString("REF_DEMONSTRATION_OBJ")
    String getDemonstration();

    /**
     * The key name differs from the method name; existing installs hold the value under
     * IS_OFF_SYNC.
     */
    @KeyByString("IS_OFF_SYNC")
    void setWifiSync(boolean isSync);

    @KeyByString("IS_OFF_SYNC")
    boolean isWifiSync();

    @KeyByString("IDLE_START_TIME")
    void setIdleStartTime(long time);

    @KeyByString("IDLE_START_TIME")
    long getIdleStartTime();

    /**
     * Stored under START_STREAM_TIME, although the method name says begin.
     */
    @KeyByString("START_STREAM_TIME")
    void setBeginStreamTime(long time);

    @KeyByString("START_STREAM_TIME")
    long getBeginStreamTime();

    @KeyByString("END_STREAM_TIME")
    void setEndStreamTime(long time);

    @KeyByString("END_STREAM_TIME")
    long getEndStreamTime();

    @KeyByString("VIDEO_QUALITY")
    void setVideoQuality(String quality);

    @KeyByString("VIDEO_QUALITY")
    String getVideoQuality();

    /**
     * Holds a NetworkError constant name; Debug treats null as unset and falls back to
     * BAD_REQUEST.
     */
    @KeyByString("DEBUG_NETWORK_ERROR")
    void setDebugNetworkError(String error);

    @KeyByString("DEBUG_NETWORK_ERROR")
    String getDebugNetworkError();

    /**
     * Debug treats 0 here as unset and substitutes its default of 7.
     */
    @KeyByString("DEBUG_NETWORK_ERROR_FREQUENCY")
    void setDebugNetworkErrorFrequency(int errorFrequency);

    @KeyByString("DEBUG_NETWORK_ERROR_FREQUENCY")
    int getDebugNetworkErrorFrequency();


    @KeyByString("LAST_CHECK_IN_TIME")
    void setLastCheckInTime(long time);

    @KeyByString("LAST_CHECK_IN_TIME")
    long getLastCheckInTime();

    @KeyByString("OFFLINE_LAST_RECORD")
    void setOfflineLastRecord(long time);

    @KeyByString("OFFLINE_LAST_RECORD")
    long getOfflineLastRecord();

    @KeyByString("LAST_ACTIVITY")
    void setLastActivityName(String name);

    /**
     * Takes the value returned when no activity name is stored.
     */
    @KeyByString("LAST_ACTIVITY")
    String getLastActivityName(String defaultValue);
}
