package restmodule.models.claim.photos;

/**
 * "download" object of a photo content entry. No field of it is read.
 */
public class Download {
}
