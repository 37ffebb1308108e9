package app.response;

/**
 * Declares no methods. It only gives response classes a common type.
 */
public interface ResponseType {
}
