package app.imageloader.util;

/**
 * Marker interface.
 */

public interface ImageSizeHolder {

}
