/*
 * Marker interface with no members, implemented by the view holders.
 */
package app.ui.holder;

public interface Rebindable {
}
