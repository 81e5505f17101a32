package restmodule.models.claim;

/**
 * Reply to creating or editing a claim note. No field of it is read.
 */
public class Note {
}
