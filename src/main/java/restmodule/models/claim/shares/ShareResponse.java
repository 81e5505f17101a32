package restmodule.models.claim.shares;

/**
 * One share of a ticket. No field of it is read.
 */
public class ShareResponse {
}
