/*
 * Passes a video-call signal from a chat broadcast to CallUtils.handleCallSignal, along with the
 * message text, conversation, sender and message id read from the intent extras.
 */
package com.jallenor.android.journalism.utils;

import app.call.CallUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "CHAT_VIDEO_CALL": a chat message that carries a video-call signal (an invitation with
 * its room URL, or accepted/rejected/cancelled/busy/ended), with the extras of a chat message
 * broadcast: "mtext", "cid", "sender", "senderName", "messageid" and "time" (ms). CallUtils
 * acts on the signal.
 */
public class ChatVideoCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("mtext");
        // Without message text there is no signal to act on, so the broadcast is dropped.
        if (text == null) {
            return;
        }
        // The other string extras may be null, and a missing "time" is taken as the moment of
        // receipt.
        CallUtils.handleCallSignal(context, text, intent.getStringExtra("cid"),
                intent.getStringExtra("sender"), intent.getStringExtra("senderName"),
                intent.getStringExtra("messageid"), intent.getLongExtra("time", System.currentTimeMillis()));
    }
}
