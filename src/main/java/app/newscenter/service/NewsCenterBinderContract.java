package app.newscenter.service;

/**
 * Marker type for the binder; it declares no methods of its own.
 */
public interface NewsCenterBinderContract {
}
