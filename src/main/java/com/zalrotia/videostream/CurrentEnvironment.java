package com.zalrotia.videostream;

import com.zalrotia.sdk.LvgConf;

/**
 * Holds current selected environment
 * Single point to get current environment from
 */
public class CurrentEnvironment {

    /**
     * Shared static read by every caller; assigning it switches the environment for all later
     * reads. Starts as PRODUCTION.
     */
    public static LvgConf.Environment environment = LvgConf.Environment.PRODUCTION; // default environment is PRODUCTION

}
