package app.imageloader.listener;

/**
 * Marker interface for loading listeners.
 */
public interface LoadingListenerMarker {
}
