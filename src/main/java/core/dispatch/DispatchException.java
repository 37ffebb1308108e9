/*
 * Carries no message or cause; callers learn only its type.
 */
package core.dispatch;

/**
 * Thrown when a Dispatcher cannot act on the index it was given.
 */
public class DispatchException extends Exception {

    public DispatchException() {
        super();
    }
}
