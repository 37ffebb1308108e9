/*
 * A single callback carrying the new loading state as a boolean.
 */
package app.ui.loading;

/**
 * Told when a list starts or stops scrolling, so image loading can hold back while it moves.
 */
public interface LoadingListener {

    void setLoading(boolean loading);
}
