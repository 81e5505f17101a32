/*
 * Tells the server that a stream stopped and why, using the reason strings declared here.
 * submitEventToServer wraps the putStop request in a Runnable and hands it to
 * CommonSingleton.submit.
 */
package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.models.Video;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServerStopStreamNotify {
    /**
     * Each reason is sent as-is as the stop reason; ServerStreamStatusNotify declares the same set
     * of values.
     */
    public static final String USER_CLOSED_APPLICATION = "user_closed_application";
    public static final String USER_LEFT_STREAM = "user_left_stream";
    public static final String SNAPSHOT_TAKEN = "snapshot_taken";
    public static final String STOPPED_LOW_BANDWIDTH = "stopped_low_bandwidth";
    public static final String CANNOT_START_LOW_BANDWIDTH = "cannot_start_low_bandwidth";
    public static final String HEARTBEAT_STOPPED = "heartbeat_stopped";
    public static final String ADJUSTING_STREAMING_QUALITY = "adjusting_streaming_quality";
    public static final String USER_STOPPED_STREAM = "user_stopped_stream";
    public static final String STREAM_BROKEN = "stream_broken";

    public static void submitEventToServer(final String videoUUID, final String reason) {
        CommonSingleton.submit(new Runnable() {

            @Override
            public void run() {
                // The null check runs inside the task, so a null UUID still submits a task, but no
                // request is made.
                if (videoUUID != null) {

                    // Both callbacks are empty: the server's reply and any error are ignored, and
                    // nothing is retried.
                    RestManager.getVideo().putStop(videoUUID, reason, new Callback<Video>() {
                        @Override
                        public void success(Video video, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            }
        });
    }
}
