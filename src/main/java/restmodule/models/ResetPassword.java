package restmodule.models;

/**
 * Reply to a password reset request. No field of it is read.
 */
public class ResetPassword {
}
