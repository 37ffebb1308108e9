/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package app.login.fragments;

public interface BaseListener {
}
