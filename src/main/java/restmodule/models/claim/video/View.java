/*
 * Maps the JSON key video_first_frame onto a VideoFirstFrame field through Gson annotations. The
 * field stays null when a response omits that key, so callers of the getter must allow for null.
 */
package restmodule.models.claim.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class View {

    @SerializedName("video_first_frame")
    @Expose
    private VideoFirstFrame videoFirstFrame;

    /**
     * @return The videoFirstFrame
     */
    public VideoFirstFrame getVideoFirstFrame() {
        return videoFirstFrame;
    }

    /**
     * @param videoFirstFrame The video_first_frame
     */
    public void setVideoFirstFrame(VideoFirstFrame videoFirstFrame) {
        this.videoFirstFrame = videoFirstFrame;
    }

}
