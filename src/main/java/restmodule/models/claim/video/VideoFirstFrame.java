package restmodule.models.claim.video;

/**
 * "video_first_frame" object of a video view. No field of it is read.
 */
public class VideoFirstFrame {
}
