/*
 * Holds four int compile-time constants that callers use by name; their values are inlined into
 * dependent classes at compile time.
 */
package app.res;

public final class MiscRes {
    public static final int CountryCodes = 2130903040;
    public static final int google_colors = 2130903042;
    public static final int privacy = 2130903044;
    public static final int privacy_codes = 2130903045;
}
