/*
 * Call record kinds, each with a fixed int code compared in CallUtils.
 */
package app.call;

public enum CallType {
    INCOMING_CALL(1),
    OUTGOING_CALL(2),
    MISSED_CALL(3);

    public final int code;

    CallType(int code) {
        this.code = code;
    }
}
