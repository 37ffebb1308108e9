package app.call;

/**
 * Listener a call screen holds for the call it shows (see ActivityCallListener).
 */
public interface CallListener {
}
