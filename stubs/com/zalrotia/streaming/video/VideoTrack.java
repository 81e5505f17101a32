// Stand-in for the Zalrotia streaming library: only the members this project calls. The track
// stores its settings; it neither encodes nor records.
package com.zalrotia.streaming.video;

import com.zalrotia.streaming.ZalrotiaStream;

/**
 * The video track of a session, returned by ZalrotiaSession.getVideoTrack().
 */
public class VideoTrack extends ZalrotiaStream {
    private volatile VideoConfiguration videoQuality;
    private volatile String fileName;

    /**
     * What ZalrotiaSession.setVideoQuality last set, or null before the first call.
     */
    public VideoConfiguration getVideoQuality() {
        return videoQuality;
    }

    /**
     * Called by ZalrotiaSession.setVideoQuality.
     */
    public void setVideoQuality(VideoConfiguration videoQuality) {
        this.videoQuality = videoQuality;
    }

    /**
     * Output path used when the mode is MEDIARECORDER_TO_FILE.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
