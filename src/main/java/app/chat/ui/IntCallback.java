/*
 * Callback with one method that hands an int position to its implementer.
 */
package app.chat.ui;

public interface IntCallback {
    void onPositionSelected(int value);
}
