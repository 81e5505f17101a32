package restmodule.models.claim.photos;

/**
 * "view" object of a photo content entry. No field of it is read.
 */
public class View {
}
