package com.zalrotia.sdk.beans;

/**
 * Holder for camera details kept by CommonSingleton; nothing reads or fills it yet.
 */
public class CameraInformation {

    public CameraInformation() {
    }
}
