/*
 * Declares an empty interface with no methods for types to implement.
 */
package app.ui.touch;

public interface Selectable {
}
