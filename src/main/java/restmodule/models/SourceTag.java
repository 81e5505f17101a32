package restmodule.models;

/**
 * One entry of the settings' source_tags list. No field of it is read, so the entries keep no
 * data.
 */
public class SourceTag {
}
