/*
 * Empty marker interface with no methods; LocationPicker implements it.
 */
package app.journal.location;

public interface LocationAction {
}
