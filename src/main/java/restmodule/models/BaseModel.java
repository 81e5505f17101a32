package restmodule.models;

/**
 * Common base of server models; it adds nothing.
 */
public class BaseModel {
}
