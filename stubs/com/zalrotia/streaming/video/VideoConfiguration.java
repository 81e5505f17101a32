// Stand-in for the Zalrotia streaming library: only the members this project calls. Plain holders
// of the video settings.
package com.zalrotia.streaming.video;

import com.zalrotia.streaming.audio.AudioConfiguration;

/**
 * Video settings of a session: what is streamed, what is recorded, the preview size and the
 * snapshot size.
 */
public class VideoConfiguration {
    private RecorderConfiguration recorderConfiguration;
    private final StreamConfiguration streamConfiguration;
    private final ScreenSize screenSize;
    private final ScreenSize snapshotSize;

    /**
     * recorderConfiguration may be null when nothing is recorded.
     */
    public VideoConfiguration(RecorderConfiguration recorderConfiguration,
                              StreamConfiguration streamConfiguration,
                              ScreenSize screenSize,
                              ScreenSize snapshotSize) {
        this.recorderConfiguration = recorderConfiguration;
        this.streamConfiguration = streamConfiguration;
        this.screenSize = screenSize;
        this.snapshotSize = snapshotSize;
    }

    public StreamConfiguration getStreamConfiguration() {
        return streamConfiguration;
    }

    public RecorderConfiguration getRecorderConfiguration() {
        return recorderConfiguration;
    }

    public void setRecorderConfiguration(RecorderConfiguration recorderConfiguration) {
        this.recorderConfiguration = recorderConfiguration;
    }

    /**
     * Live stream settings; bitrate in bit/s.
     */
    public static class StreamConfiguration {
        public final int width;
        public final int height;
        public final int fps;
        public final int bitrate;

        public StreamConfiguration(int width, int height, int fps, int bitrate) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
        }
    }

    /**
     * Recording settings; bitrate in bit/s, audioConfiguration null for no audio.
     */
    public static class RecorderConfiguration {
        public final int width;
        public final int height;
        public final int fps;
        public final int bitrate;
        public final AudioConfiguration audioConfiguration;

        public RecorderConfiguration(int width, int height, int fps, int bitrate,
                                     AudioConfiguration audioConfiguration) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
            this.audioConfiguration = audioConfiguration;
        }
    }

    /**
     * A size in pixels (preview or snapshot).
     */
    public static class ScreenSize {
        public final int width;
        public final int height;

        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
