/*
 * Declares what a camera streaming screen must provide: activity-style lifecycle callbacks,
 * preview and stream start and stop, and flashlight and snapshot actions. It also covers handlers
 * for toggle, stop and heartbeat events and queries on streaming and snapshot state, and update
 * returns the same interface so calls can be chained.
 */
package com.zalrotia.sdk.helpers;

import android.hardware.Camera;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;

/**
 * Interface class for handle all actions in video stream.
 */
public interface IUIStream {

    /**
     * Update UI
     *
     * @return
     */
    IUIStream update();

    /**
     * Flashlight is on or off
     *
     * @param flashlight
     */
    void turnFlashlight(boolean flashlight);

    boolean isFlashlight();

    void takePhotoAction();

    void startPreview();

    void stopPreview();

    void toggleStream(EventToggleStream event);

    void onCreate();

    void onResume();

    void onPause();

    void onStart();

    void onStop();

    void onDestroy();

    void onStartStream();

    void onStopStream();

    Camera getCamera();

    void processStopStream(EventStopStream event);

    void processHeartBeat(EventHeartbeat event);

    boolean isStreaming();

    boolean isAdjQualityStream();

    boolean isProcessingSnapshot();
}
