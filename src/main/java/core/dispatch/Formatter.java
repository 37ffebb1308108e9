/*
 * Single-method contract that maps an int to display text, with no checked failure.
 */
package core.dispatch;

/**
 * Turns a number into the text to show for it.
 */
public interface Formatter {

    String format(int value);
}
