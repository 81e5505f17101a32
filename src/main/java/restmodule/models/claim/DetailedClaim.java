package restmodule.models.claim;

/**
 * Reply of the detailed ticket request. No field of it is read.
 */
public class DetailedClaim {
}
