package com.zalrotia.sdk.log.audit;

/**
 * Kind of the active network, as last seen by NetworkStateHelper.
 */
public enum NetworkTypeEnum {
    WIFI,
    MOBILE,
    NONE
}
