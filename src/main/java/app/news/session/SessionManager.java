/*
 * Keeps no state of its own: the token lives in JournalismApplication, start fills it once and
 * reset blanks it.
 */
package app.news.session;

import android.content.Context;

import com.jallenor.android.journalism.JournalismApplication;

import java.util.UUID;

/**
 * The device token that identifies this install's real-time session: the socket registers the
 * user with it, and the socket service is started only while a token exists.
 */
public class SessionManager {

    /**
     * Makes a new random token when there is none and stores it through
     * JournalismApplication.setDeviceToken. The socket starts on the next
     * manageWebSocketService call.
     */
    public static void start(Context context) {
        String token = JournalismApplication.deviceToken;
        // An empty token counts as none, and reset leaves it empty, so start after reset makes a
        // fresh UUID. Calling start twice keeps the first token.
        if (token == null || token.isEmpty()) {
            JournalismApplication.setDeviceToken(UUID.randomUUID().toString());
        }
    }

    /**
     * Ends the session: the stored token is cleared, so the next start makes a new one.
     */
    public static void reset() {
        JournalismApplication.setDeviceToken("");
    }
}
