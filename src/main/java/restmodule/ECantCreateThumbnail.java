package restmodule;

/**
 * Thrown when no thumbnail bytes could be made for a photo upload.
 */
public class ECantCreateThumbnail extends Exception {

    public ECantCreateThumbnail() {
        super();
    }
}
