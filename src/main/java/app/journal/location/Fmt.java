package app.journal.location;

import java.math.BigDecimal;

/**
 * Formats coordinates for the location labels.
 */
public final class Fmt {

    private Fmt() {
    }

    /**
     * A latitude or longitude as plain decimal text, e.g. 12.9716 gives "12.9716": always a dot,
     * whatever the device locale, and never an exponent.
     */
    public static String geo(double degrees) {
        return BigDecimal.valueOf(degrees).toPlainString();
    }
}
