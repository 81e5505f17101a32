package com.zalrotia.sdk.constants;

import com.zalrotia.sdk.BuildConfig;

public class SettingsConstants {

    /**
     * Package ids of the maker's own apps; CommonUtils.isCheckZalrotiaApplication matches the
     * running package against them, ignoring case.
     */
    public static final String[] LVG_APPS = {
            "com.zalrotia.sdk",
            BuildConfig.APPLICATION_ID
    };
}
