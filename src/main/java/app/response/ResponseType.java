package app.response;

/**
 * Declares no methods. It only gives response classes a common type; T lets a caller name the
 * payload it expects (e.g. ResponseType<String>).
 */
public interface ResponseType<T> {
}
