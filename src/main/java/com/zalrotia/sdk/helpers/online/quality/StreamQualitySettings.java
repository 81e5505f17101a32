/*
 * Holds one Quality per StreamQualityMode, built once from the server settings in CommonSingleton.
 * The instance is created on the first getInstance call and then kept, so the bitrates read at
 * that point stay in use afterwards.
 */
package com.zalrotia.sdk.helpers.online.quality;

import android.content.Context;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.LvgSettings;

public class StreamQualitySettings {

    private static StreamQualitySettings sSingleton;

	private Map<StreamQualityMode, Quality> qualities;

	// Create instance StreamQualitySettings
	public static StreamQualitySettings getInstance(Context context) {
		if (sSingleton == null)
			sSingleton = new StreamQualitySettings(context);

		return sSingleton;
	}

	private StreamQualitySettings(Context context) {
		LvgSettings settings = CommonSingleton.getInstance().getServerSetting();

		int hdBitrate = settings.getVideoBandwidthHd();
		int sdBitrate = settings.getVideoBandwidthMd();
		int ldBitrate = settings.getVideoBandwidthLd();


        qualities = new HashMap<StreamQualityMode, Quality>();
        // Every mode uses 64000 audio bitrate and 30 fps. HD and SD both use 640x480 and differ
        // only in their server video bitrate; LD uses 320x240.
        qualities.put(StreamQualityMode.HIGH_QUALITY_MODE, new Quality(64000, hdBitrate, 30, 640, 480));
        qualities.put(StreamQualityMode.STANDARD_QUALITY_MODE, new Quality(64000, sdBitrate, 30, 640, 480));
        qualities.put(StreamQualityMode.LOW_QUALITY_MODE, new Quality(64000, ldBitrate, 30, 320, 240));
	}

	public Quality getQuality(StreamQualityMode mode) {
		// Returns null for a mode not in the map, such as null.
		return qualities.get(mode);
	}

	/**
	 * As an inner class, new instances need an outer StreamQualitySettings, which
	 * StreamQualityHelper supplies through getInstance(context).new Quality.
	 */
	public class Quality {
		public int audioBitrate;
		public int videoBitrate;
		public int fps;
		public int width;
		public int height;

		public Quality(int audioBitrate, int videoBitrate, int fps, int width, int height) {
			this.audioBitrate = audioBitrate;
			this.videoBitrate = videoBitrate;
			this.fps = fps;
			this.width = width;
			this.height = height;
		}
	}
}
