package restmodule.models.claim.video;

/**
 * "playback" object of a video content entry. No field of it is read.
 */
public class Playback {
}
