/*
 * Ack callback for a typing emission that only logs the acknowledgement arguments. Its constructor
 * ignores the SocketManager it is given.
 */
package app.socket;

import app.chat.message2.ChatUtils;
import app.chat.message2.ChatUtils.LogLevel;
import app.helpers.AppUtils;

public class TypingAckCallback implements io.socket.client.Ack {
    public TypingAckCallback(SocketManager socketManager) {
    }

    @Override
    public void call(Object... args) {
        ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), AppUtils.newBuilderWith("isTyping emitted successfully - ").append(String.valueOf(args)).toString());
    }
}
