/*
 * Callback contract for reporting numbered events with an error code and message, and for
 * signalling completion.
 */
package app.chat.ui;

public interface ChatEventListener {
    public void onEvent(int event, int errorCode, String msg);
    public void onDone();
}
