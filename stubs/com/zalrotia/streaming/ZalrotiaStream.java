// Stand-in for the Zalrotia streaming library: only the members this project calls. The stream
// method picks where the session's frames come from (camera preview or synthetic test data).
package com.zalrotia.streaming;

/**
 * Base of the session's tracks. Holds how the track produces its data.
 */
public abstract class ZalrotiaStream {

    /**
     * How a track gets and sends its frames.
     */
    public enum Mode {
        /** Live camera frames encoded with MediaCodec and streamed. */
        MEDIACODEC_BUFFER,
        /** Frames handed over one by one (IR camera) and streamed. */
        MEDIACODEC_FRAME_BUFFER,
        /** Camera recorded to the file set with setFileName. */
        MEDIARECORDER_TO_FILE,
        /** Synthetic data for the speed test; no camera. */
        MEDIACODEC_BUFFER_TEST
    }

    private volatile Mode mode;

    /**
     * Only stored; it takes effect at the next start, so it is safe to call while streaming.
     */
    public void setStreamingMethod(Mode mode) {
        this.mode = mode;
    }

    public Mode getStreamingMethod() {
        return mode;
    }
}
