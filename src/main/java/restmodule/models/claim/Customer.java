package restmodule.models.claim;

/**
 * Customer nested in an assignment deep link. No field of it is read.
 */
public class Customer {
}
