package restmodule;

/**
 * Thrown when a request needs a logged-in user but no session is stored.
 */
public class ENoAuthSession extends Exception {

    public ENoAuthSession() {
        super();
    }
}
