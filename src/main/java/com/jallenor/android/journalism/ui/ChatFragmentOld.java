/*
 * Abstract base for a chat fragment. It implements the loader, attachment-result, message, click,
 * dialog, handler and profile-selection callbacks. It also declares a broadcast receiver that
 * routes four chat response actions to static update methods, one for each of sent, received, seen
 * and read. The receiver is an inner class, so an instance can only be made through an enclosing
 * fragment, and registering it is left to that fragment or its subclasses.
 */
package com.jallenor.android.journalism.ui;

import app.ui.dialog.YesNoCancelDialogFragment;
import app.core.base.messaging.events.callback.ChatMessageCallback;
import app.ui.touch.Marker;
import app.chat.ui.ProfileDetailFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.jallenor.android.journalism.receiver.ChatAttachReceiver;

public abstract class ChatFragmentOld extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ChatAttachReceiver.ResultListener, Marker, ChatMessageCallback,
        View.OnClickListener, YesNoCancelDialogFragment.DialogClickListener, Handler.Callback, ProfileDetailFragment.ProfileSelectionListener {

    public static void updateSentMessage(Intent intent) {
        throw null;
    }

    public static void updateReceivedMessage(Intent intent) {
        throw null;
    }

    public static void updateSeenMessage(Intent intent) {
        throw null;
    }

    public static void updateReadMessage(Intent intent) {
        throw null;
    }

    public class SendMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a String needs a non-null value, so a broadcast with no action throws
            // here before any case is tried.
            switch (intent.getAction()) {
                case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE":
                    ChatFragmentOld.updateSentMessage(intent);
                    throw null;
                // The RESPONSE_READ action is handed to updateSeenMessage, while the separate
                // read-response-sent action is handed to updateReadMessage.
                case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED":
                    ChatFragmentOld.updateReceivedMessage(intent);
                    throw null;
                case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ":
                    ChatFragmentOld.updateSeenMessage(intent);
                    throw null;
                case "com.jallenor.android.journalism.ui.ChatFragment.intent.action.PROCESS_MQTT_READ_RESPONSE_SENT":
                    ChatFragmentOld.updateReadMessage(intent);
                    throw null;
                // Any other action is ignored and the broadcast is left unhandled.
                default:
                    break;
            }
        }
    }
}
