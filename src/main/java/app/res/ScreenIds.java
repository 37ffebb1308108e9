/*
 * Holds two int constants, home and mobile_verification, with consecutive values.
 */
package app.res;

public final class ScreenIds {
    public static final int home = 2131558408;
    public static final int mobile_verification = 2131558409;
}
