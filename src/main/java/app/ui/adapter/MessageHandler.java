package app.ui.adapter;

import app.chat.message.Follower;
import app.chat.ui.FilterDialogFragment;

import android.os.Handler;
import android.os.Message;

/**
 * Passes follower choices from message what 1 to the adapter's listener.
 */
public class MessageHandler extends Handler {

    public final FollowerListAdapter receiver;

    public MessageHandler(FollowerListAdapter receiver) {
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // obj must be a Follower. It is delivered only while listener still yields a
                // FilterDialogFragment. Other what values are ignored.
                if (receiver.listener.get() != null) {
                    ((FilterDialogFragment) receiver.listener.get()).onOptionSelected((Follower) msg.obj);
                    break;
                }

        }
    }
}
