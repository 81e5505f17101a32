package restmodule.models.claim.notes;

/**
 * Reply to a bulk note request. No field of it is read.
 */
public class NotesResponse {
}
