/*
 * Configures a ZalrotiaSession's video and audio either for live streaming or for recording to a
 * file, and copies the chosen values into CommonSingleton and the current Video.
 * updateOnlineQuality takes the Quality for the current stream quality mode from
 * StreamQualitySettings. It lets debug selections override that Quality's size and fps, applies it
 * to the session and returns the total bitrate. updateOfflineQuality instead picks a camcorder
 * profile and the server's offline bitrate, and switches the video track to recording into a file.
 */
package com.zalrotia.sdk.helpers.online.quality;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;

import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.helpers.NetworkStateHelper;
import com.zalrotia.sdk.helpers.online.AudioStatusEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.ZalrotiaStream;
import com.zalrotia.streaming.audio.AudioConfiguration;
import com.zalrotia.streaming.video.VideoConfiguration;

import restmodule.models.LvgSettings;
import restmodule.models.Video;

public class StreamQualityHelper {

	/**
	 * mVideoBitrate is static and keeps the last offline bitrate given by the server. A later -1
	 * leaves that value in place instead of restoring DEFAULT_BITRATE.
	 */
	private static int DEFAULT_BITRATE = 2000000;
	private static int mVideoBitrate = DEFAULT_BITRATE;

	/**
	 * The result, the quality's video bitrate plus its audio bitrate while audio is recorded, is
	 * also stored with setQualityBitrate.
	 */
	public static int updateOnlineQuality(Context context, ZalrotiaSession session) {
		int qualityBitrate = 0;
		// Online audio is always set up as one channel at 8000 Hz; only its bitrate comes from the
		// quality.
		int onlineAudioChannels = 1;
		int onlineAudioSamplingRate = 8000;

		// The snapshot size becomes the third ScreenSize of the video configuration in both camera
		// branches.
		int snapshotResolutionHeight = CommonSingleton.getInstance().getSnapshotHeight();
		int snapshotResolutionWidth = CommonSingleton.getInstance().getSnapshotWidth();
		printToLog("SNAPSHOT RESOLUTION " + Integer.toString(snapshotResolutionWidth) + "x" +
				Integer.toString(snapshotResolutionHeight));

		ConnectionInfo connectionInfo = CommonUtils.getConnectionInfo(context);

		NetworkStateHelper networkState = new NetworkStateHelper();
		networkState.checkState(context);

		// The first getInstance call builds the quality table from the server settings held at
		// that moment.
		StreamQualitySettings.Quality quality = StreamQualitySettings.getInstance(context)
				.getQuality(CommonSingleton.getInstance().getStreamQualityMode());
		// While the debug settings are in use, a chosen frame size and fps replace the quality's.
		Camera.Size selectedSize = CommonSingleton.getInstance().getSelectedFrameSizeSettings();
		int selectedFps = CommonSingleton.getInstance().getSelectedFPS();
		// The new Quality keeps the original audio and video bitrates. For example, a selected fps
		// of 15 with no selected size gives the quality's width and height at 15 fps.
		if (CommonSingleton.getDebug().isDebuggable() && (selectedSize != null || selectedFps > 0)) {
			quality = StreamQualitySettings.getInstance(context).new Quality(quality.audioBitrate, quality.videoBitrate,
					selectedFps > 0 ? selectedFps : quality.fps, selectedSize != null ? selectedSize.width : quality.width,
					selectedSize != null ? selectedSize.height : quality.height);
		}

		CommonSingleton.getInstance().setCurrentNetworkType(connectionInfo.getmTypeNetwork());

		// Outside debug the video bitrate is stored here and again further down; in debug only the
		// later store runs.
		if (!CommonSingleton.getDebug().isDebuggable())
			CommonSingleton.getInstance().setVideoStreamBitrate(quality.videoBitrate);

		// Both branches set the same VideoConfiguration and differ only in streaming mode; the
		// frame-buffer mode is used while the IR camera is active.
		if (!CommonSingleton.getInstance().isIRCameraActive()) {
			session.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIACODEC_BUFFER);

			session.setVideoQuality(
					new VideoConfiguration(null, new VideoConfiguration.StreamConfiguration(		//Streaming
							quality.width, quality.height, quality.fps, quality.videoBitrate),
							new VideoConfiguration.ScreenSize(quality.width, quality.height),	//Screen
							new VideoConfiguration.ScreenSize(snapshotResolutionWidth, snapshotResolutionHeight)));
		} else {
			session.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIACODEC_FRAME_BUFFER);

			session.setVideoQuality(
					new VideoConfiguration(null, new VideoConfiguration.StreamConfiguration(		//Streaming
							quality.width, quality.height, quality.fps, quality.videoBitrate),
							new VideoConfiguration.ScreenSize(quality.width, quality.height),	//Screen
							new VideoConfiguration.ScreenSize(snapshotResolutionWidth, snapshotResolutionHeight)));
		}

		CommonSingleton.getInstance().setHeight(quality.height);
		CommonSingleton.getInstance().setWidth(quality.width);

		printToLog("STREAM VIDEO BITRATE " + Integer.toString(quality.videoBitrate));
		printToLog("STREAM VIDEO RESOLUTION " + Integer.toString(quality.width) + "x" + Integer.toString(quality.height));
		printToLog("STREAM VIDEO FPS " + Integer.toString(quality.fps));

		AudioConfiguration audioConfiguration = null;
		AudioStatusEnum audioStatus = CommonSingleton.getInstance().getOnlineAudioStatus();
		// The audio bitrate is counted in the total only while audio is recorded. For example,
		// 64000 audio plus 500000 video returns 564000; with audio off it returns 500000.
		if (audioStatus == AudioStatusEnum.RECORDING) {
			CommonSingleton.getInstance().setAudioStreamChannels(onlineAudioChannels);
			CommonSingleton.getInstance().setAudioStreamBitrate(quality.audioBitrate);
			audioConfiguration = new AudioConfiguration(onlineAudioSamplingRate, quality.audioBitrate);
			session.setAudioQuality(audioConfiguration);
			qualityBitrate += quality.audioBitrate;
		}

		// The resolution string is read back from the session's video track, so it reflects what
		// the session holds after setVideoQuality.
		String resolution = session.getVideoTrack().getVideoQuality().getStreamConfiguration().width + "x" +
				session.getVideoTrack().getVideoQuality().getStreamConfiguration().height;

		CommonSingleton.getInstance().setStreamVideoResolution(resolution);
		CommonSingleton.getInstance().setFPS(quality.fps);
		CommonSingleton.getInstance().setVideoStreamBitrate(quality.videoBitrate);
		qualityBitrate += quality.videoBitrate;

		// The current Video is updated only when one exists, and is stored back after the changes.
		Video video = CommonSingleton.getInstance().getVideo();
		if (video != null) {
			video.setAvgFps(quality.fps);
			video.setHeight(quality.height);
			video.setWidth(quality.width);

			// The audio bitrate is the quality's, as configured on the session above.
			if (audioConfiguration != null) {
				video.setAudioBitrate(quality.audioBitrate);
				video.setAudioChannels(onlineAudioChannels);
			}
			video.setAvgQuality(resolution);
			CommonSingleton.getInstance().setVideo(video);
		}

		CommonSingleton.getInstance().getAppSetting().setVideoQuality(resolution);
		CommonSingleton.getInstance().getAppSetting().setFrame(String.valueOf(session.getVideoTrack().
				getVideoQuality().getStreamConfiguration().fps));

		CommonSingleton.getInstance().setQualityBitrate(qualityBitrate);

		return qualityBitrate;
	}

	public static void updateOfflineQuality(Context context, ZalrotiaSession session) {
		CamcorderProfile targetProfile = getOptimalProfile();
		LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
		// A value of -1 means the server gives no offline bitrate.
		int videoBitrate = settings.getVideoBitrateOffline();
		if (videoBitrate != -1) {
			mVideoBitrate = videoBitrate;
		}

		VideoConfiguration videoConfiguration = session.getVideoTrack().getVideoQuality();
		// Size, frame rate and audio settings come from the camcorder profile, but the video
		// bitrate comes from mVideoBitrate.
		videoConfiguration.setRecorderConfiguration(new VideoConfiguration.RecorderConfiguration(
				targetProfile.videoFrameWidth, targetProfile.videoFrameHeight,
				targetProfile.videoFrameRate, mVideoBitrate,
				new AudioConfiguration(targetProfile.audioSampleRate, targetProfile.audioBitRate)));

		session.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIARECORDER_TO_FILE);
		session.setVideoQuality(videoConfiguration);
	}

	// Get the camera profile
	private static CamcorderProfile getOptimalProfile() {
	    // Profiles are tried in order: 480p first, then 720p, and QUALITY_HIGH when neither
	    // exists.
	    if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
	        return CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
	    } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
	}

	private static void printToLog(String log) {
		Log.v("LVG_CONFIGURED_SETTINGS", log);
	}

}
