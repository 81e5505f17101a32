/*
 * Holds debug switches for simulated network errors in a lazily built singleton whose state
 * mirrors the app settings in CommonSingleton. On first use getInstance reads the stored debug
 * flag, error name and frequency; with no stored error name it falls back to BAD_REQUEST and the
 * first frequency option (7). Each setter writes both the field and the stored setting, so choices
 * survive restarts. Callers ask isThrowError on each request to decide whether that request should
 * fail with getError.
 */
package com.zalrotia.sdk.log.debug;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.ArrayList;
import java.util.List;

import restmodule.net.RestManager;

public class Debug {

    public static final int DEFAULT_ERROR_FREQUENCY = 7;

    private static Debug sDebug;
    private NetworkError error;
    private boolean isEnabledHeartbeatNetworkError = false;
    private int errorCounter = 0;
    private int errorFrequency = DEFAULT_ERROR_FREQUENCY;
    /**
     * Frequency choices offered for the error rate, filled once by the constructor with 7 through
     * 15.
     */
    private final List<Integer> frequencyValues = new ArrayList<>();

    private Debug() {
        fillFrequencyValues();
    }

    public static Debug getInstance() {
        if (sDebug == null) {
            sDebug = new Debug();
            // Re-applies the stored flag so RestManager matches it after a restart.
            sDebug.setIsDebuggable(CommonSingleton.getInstance().getAppSetting().isDebug());
            if (CommonSingleton.getInstance().getAppSetting()
                    .getDebugNetworkError() != null) {
                // valueOf throws IllegalArgumentException if the stored name is not a NetworkError
                // constant.
                sDebug.setError(NetworkError.valueOf(
                        CommonSingleton.getInstance().getAppSetting().getDebugNetworkError()
                ));
                sDebug.setErrorFrequency(CommonSingleton.getInstance().getAppSetting()
                        .getDebugNetworkErrorFrequency());
                // A stored frequency of 0 counts as unset; left in place, isThrowError would
                // return true on every call.
                if (sDebug.getErrorFrequency() == 0) {
                    sDebug.setErrorFrequency(DEFAULT_ERROR_FREQUENCY);
                }
            } else {
                sDebug.setError(NetworkError.BAD_REQUEST);
                sDebug.setErrorFrequency(sDebug.getFrequencyValues().get(0));
            }
        }
        return sDebug;
    }

    public boolean isThrowError() {
        boolean isThrowErrorFlag = false;
        errorCounter++;
        // Fires on every errorFrequency-th call: with 7, calls one to six return false, and the
        // seventh returns true and resets the count.
        if (errorCounter >= errorFrequency) {
            isThrowErrorFlag = true;
            errorCounter = 0;
        }
        return isThrowErrorFlag;
    }

    public NetworkError getError() {
        return error;
    }

    public void setErrorFrequency(int errorFrequency) {
        this.errorFrequency = errorFrequency;
        CommonSingleton.getInstance().getAppSetting().setDebugNetworkErrorFrequency(errorFrequency);
    }

    public int getErrorFrequency() {
        return errorFrequency;
    }

    public void setError(NetworkError error) {
        this.error = error;
        CommonSingleton.getInstance().getAppSetting().setDebugNetworkError(error.name());
    }

    public boolean isDebuggable() {
        // Production builds report false even when the stored flag is on.
        return !CommonSingleton.getInstance().isProduction() && CommonSingleton.getInstance().getAppSetting().isDebug();
    }

    public void setIsDebuggable(boolean isDebuggable) {
        RestManager.setDebug(isDebuggable);
        CommonSingleton.getInstance().getAppSetting().setDebug(isDebuggable);
    }

    public boolean isEnabledHeartbeatNetworkError() {
        return (isDebuggable() && isEnabledHeartbeatNetworkError);
    }

    private void fillFrequencyValues() {
        for (int i = DEFAULT_ERROR_FREQUENCY; i <= DEFAULT_ERROR_FREQUENCY + 8; i++) {
            frequencyValues.add(i);
        }
    }

    public List<Integer> getFrequencyValues() {
        return frequencyValues;
    }
}
