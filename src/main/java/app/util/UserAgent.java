/*
 * Returns the http.agent system property, which is null if the platform has not set it.
 */
package app.util;

import java.security.SecureRandom;

public final class UserAgent {
    static {
        new SecureRandom();
    }

    public static String getUserAgent() {
        String userAgent =
                System.getProperty("http.agent");
        return userAgent;
    }
}
