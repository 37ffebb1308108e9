/*
 * Empty interface that declares nothing; it only lets classes share a type.
 */
package app.util;

public interface Marker {

}
