package com.zalrotia.sdk.helpers.online;

/**
 * Live stream lifecycle, as reported to the UI through EventUpdateUI.
 */
public enum StreamState {
    NOT_STREAM, STARTING_STREAM, STREAMING, STOPPING_STREAM
}
