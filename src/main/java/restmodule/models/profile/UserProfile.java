package restmodule.models.profile;

/**
 * Reply of the user profile requests. No field of it is read.
 */
public class UserProfile {
}
