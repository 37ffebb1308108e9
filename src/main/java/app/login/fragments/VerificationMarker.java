/*
 * Empty interface with no members; implementing types only gain the type.
 */
package app.login.fragments;

public interface VerificationMarker {
}
