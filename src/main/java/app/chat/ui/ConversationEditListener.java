package app.chat.ui;

import app.chat.message.Conversation;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter.SyncType;
import app.ui.dialog.YesNoCancelDialogFragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.androidlib.RediffApplication;

/**
 * Dialog callbacks for editing a conversation. The positive choice (block contact) sends the
 * request that hides the user from the conversation, drops it locally once the server agrees, and
 * closes the chat fragment's activity; negative and neutral do nothing.
 */
public class ConversationEditListener implements YesNoCancelDialogFragment.DialogClickListener {
    public final ChatFragment chatFragment;

    public ConversationEditListener(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    public void onPositiveClick(View dialogView) {
        Bundle b = new Bundle();
        b.putString("conv_type", "edituserconversation");
        b.putInt("conv_type_id", 1794);

        b.putString("cid", this.chatFragment.conversationId);
        b.putString("user", RediffApplication.appHelper.getString("email", ""));

        b.putString("privtype", "visibility");
        b.putString("privvalue", "N");

        final Context context = this.chatFragment.getActivity().getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                ServerResponse response = (ServerResponse) ServiceHelper.getService().openSession(SyncType.CONV_EDIT_USER.ordinal(), b, true);
                if (response.success) {
                    Conversation.deleteConversation(context, b.getString("cid"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        this.chatFragment.getActivity().finish();
    }

    public void onNegativeClick(View dialogView) {}

    public void onNeutralClick(View dialogView) {}
}
