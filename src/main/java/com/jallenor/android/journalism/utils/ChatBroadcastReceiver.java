/*
 * Forwards a broadcast to the shared ChatNotifier instance, which is given the whole extras bundle
 * and the integer stored under "type".
 */
package com.jallenor.android.journalism.utils;

import app.chat.message2.ChatNotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives "chatBroadcastShowNotification" (sent by MessageProcessor.showNotification and
 * MessageListParser.showChatNotification for a new message, type 5, or a deleted conversation,
 * type 17) and posts the chat notification from its extras.
 */
public class ChatBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast without extras is ignored, and a bundle with no "type" key passes 0.
        if (extras != null) {
            ChatNotifier.chatNotifier.notifyFromBundle(extras.getInt("type"), context, extras);
        }
    }
}
