package app.core.base.messaging.events.callback;

/**
 * Implemented by the older conversation screen; no caller reaches it through this type, so it
 * declares no methods.
 */
public interface ChatMessageCallback {
}
