package com.zalrotia.sdk.enums;

/**
 * Kind of the active connection in ConnectionInfo.
 */
public enum ConnectionInfoEnum {
    WI_FI_CONNECTION,
    TELEPHONY_CONNECTION
}
