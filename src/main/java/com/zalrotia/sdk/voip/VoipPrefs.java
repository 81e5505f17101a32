/*
 * Declares the keys of the VOIP_PREFERENCES file for StoreBox, which generates the implementation.
 * Each getter and setter pair shares one key string, and SaveOption makes writes use apply mode.
 */
package com.zalrotia.sdk.voip;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

@SaveOption(SaveMode.APPLY)
@FilePreferences("VOIP_PREFERENCES")
public interface VoipPrefs {

    @KeyByString("CAPABILITY_TOKEN")
    void setTwilioCapabilityToken(String token);

    @KeyByString("CAPABILITY_TOKEN")
    String getTwilioCapabilityToken();

    /**
     * key for access to store GCM Token to application storage
     */
    @KeyByString("GCM_TOKEN")
    void setGcmToken(String token);

    /**
     * Gcm.getRegId treats null as not registered and registers anew; a stored token is returned
     * without asking GCM.
     */
    @KeyByString("GCM_TOKEN")
    String getGcmToken();

    /**
     * key for access to storage
     */
    @KeyByString("NOTIFICATION_MESSAGE")
    void setNotificationMessage(String message);

    /**
     * The push service writes the payload's "alert" extra here.
     */
    @KeyByString("NOTIFICATION_MESSAGE")
    String getNotificationMessage();


    @KeyByString("CANCEL_URL")
    void setCancelUrl(String url);

    @KeyByString("CANCEL_URL")
    String getCancelUrl();


    @KeyByString("AUDIO_UUID_HASH")
    void setAudioUuidHash(String uuidHash);

    /**
     * The push service reads this to request audio after each push.
     */
    @KeyByString("AUDIO_UUID_HASH")
    String getAudioUuidHash();


    @KeyByString("REF_CODE")
    void setRefCode(String code);

    @KeyByString("REF_CODE")
    String getRefCode();

    @KeyByString("REF_CODE_ID")
    void setRefCodeID(int codeId);

    @KeyByString("REF_CODE_ID")
    int getRefCodeID();
}
