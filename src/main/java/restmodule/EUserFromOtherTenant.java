package restmodule;

/**
 * Thrown when a file belongs to a user other than the one of the current session.
 */
public class EUserFromOtherTenant extends Exception {

    public EUserFromOtherTenant() {
        super();
    }
}
