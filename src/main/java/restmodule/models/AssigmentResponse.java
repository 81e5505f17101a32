package restmodule.models;

/**
 * Reply to accepting an assignment. No field of it is read.
 */
public class AssigmentResponse {
}
