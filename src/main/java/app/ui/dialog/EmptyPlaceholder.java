/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package app.ui.dialog;

public class EmptyPlaceholder {
}
