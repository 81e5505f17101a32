/*
 * Builds the two objects a live stream needs: a ZalrotiaSession that captures video and, if
 * allowed, audio, and an RTSP client bound to that session. The session comes from createSession
 * and is passed into createRTSPClient.
 */
package com.zalrotia.sdk.helpers.online;

import android.content.Context;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.SessionCreator;
import com.zalrotia.streaming.rtsp.ClientRTSP;
import com.zalrotia.streaming.surfacehandler.SurfaceView;

import restmodule.models.LvgSettings;

public class VideoStreamer {

	public static ClientRTSP createRTSPClient(ZalrotiaSession session, ClientRTSP.Callback callback) {
		ClientRTSP client = new ClientRTSP();
		client.setSession(session);
		// The credentials are fixed in the code, so every client gets the same ones.
		client.setCredentials("ios", "<RTSP_PASSWORD>");

		LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
		// Without server settings, no server address is set on the client.
		if (serverSetting != null)
			client.setServerAddress(serverSetting.getStreamingServerHost(), serverSetting.getStreamingServerPort());

		client.setCallback(callback);
		return client;
	}

	/*
	 * Create configuration for stream video and audio
	 */
	public static ZalrotiaSession createSession(Context context, SurfaceView surfaceView,
												 ZalrotiaSession.Callback callback) {

		// Inizialize the session
		SessionCreator builder = SessionCreator.getInstance();
		// SessionCreator is a shared instance, so each call reconfigures the same builder; every
		// setting is written before build.
		builder.setContext(context);

		// TODO: VideoEncoder is hardcode
		builder.setVideoEncoder(1);
		builder.setSurfaceView(surfaceView);
		builder.setPreviewOrientation(CommonUtils.getPreviewOrientation(context));

		// Set audiostreaming
		AudioStatusEnum audioStatus = CommonSingleton.getInstance().getOnlineAudioStatus();
		// Audio encoder 5 is used only when the online audio status is RECORDING; every other
		// status, including null, gets 0.
		if (audioStatus == AudioStatusEnum.RECORDING) {
			builder.setAudioEncoder(5);
		} else {
			builder.setAudioEncoder(0);
		}
		return builder.setCallback(callback).build();
	}
}
