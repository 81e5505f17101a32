/*
 * Sends stop and snapshot notices to the server through the same putStop call, from either a Video
 * or a bare UUID. Both public methods lead into submitEventToServer, which makes no request when
 * the UUID is null. Unlike ServerStopStreamNotify, putStop is called directly on the calling
 * thread, not wrapped in a Runnable.
 */
package com.zalrotia.sdk.helpers.online;

import restmodule.models.Video;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServerStreamStatusNotify {
	public static final String USER_CLOSED_APPLICATION = "user_closed_application";
	public static final String USER_LEFT_STREAM = "user_left_stream";
	public static final String SNAPSHOT_TAKEN = "snapshot_taken";
	public static final String STOPPED_LOW_BANDWIDTH = "stopped_low_bandwidth";
	public static final String CANNOT_START_LOW_BANDWIDTH = "cannot_start_low_bandwidth";
	public static final String HEARTBEAT_STOPPED = "heartbeat_stopped";
	public static final String ADJUSTING_STREAMING_QUALITY = "adjusting_streaming_quality";
	public static final String USER_STOPPED_STREAM = "user_stopped_stream";
	public static final String STREAM_BROKEN = "stream_broken";

	/**
	 * A null video returns before its UUID is read.
	 */
	public static void submitStopEvent(Video video, final String reason) {
		if (video == null)
			return;

		submitEventToServer(video.getVideoUUID(), reason);
	}

	/**
	 * A snapshot is reported through the stop endpoint, with SNAPSHOT_TAKEN as the reason.
	 */
	public static void submitSnapshotProcessEvent(final String videoUUID) {
		submitEventToServer(videoUUID, SNAPSHOT_TAKEN);
	}

	private static void submitEventToServer(final String videoUUID, final String reason) {
		if (videoUUID == null)
			return;

		// The empty callbacks discard both the returned Video and any error.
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
