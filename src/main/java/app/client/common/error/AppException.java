/*
 * Carries a numeric failure kind alongside the message, so callers can branch on the public code
 * field instead of parsing text.
 */
package app.client.common.error;

/**
 * Failure of an app operation, with a code saying what kind: 1 the record to work on is missing or
 * does not match, 5 the file or the server's answer is missing, 6 the server answered with an
 * error, whose text is the message.
 */
public class AppException extends Exception {
    public final int code;

    public AppException(int code) {
        // Without a message, the text is built from the code, so code 5 gives "error 5".
        super("error " + code);
        this.code = code;
    }

    public AppException(int code, String message) {
        super(message);
        this.code = code;
    }
}
