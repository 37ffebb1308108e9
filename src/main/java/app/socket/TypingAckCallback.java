package app.socket;

import app.chat.message2.ChatUtils;
import app.chat.message2.ChatUtils.LogLevel;
import app.helpers.AppUtils;

/**
 * Ack for a typing emit; it only logs the reply, and the manager passed in is not kept.
 */
public class TypingAckCallback implements d.a.b.a_2 {
    public TypingAckCallback(SocketManager socketManager) {
    }

    @Override
    public void a(Object... args) {
        ChatUtils.logByLevel(LogLevel.INFO, SocketManager.logTag(), AppUtils.newBuilderWith("isTyping emitted successfully - ").append(String.valueOf(args)).toString());
    }
}
