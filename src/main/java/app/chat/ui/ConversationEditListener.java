package app.chat.ui;

import app.ui.dialog.YesNoCancelDialogFragment;

import android.os.Bundle;
import android.view.View;

import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.androidlib.RediffApplication;

/**
 * Dialog callbacks for editing a conversation. The positive choice closes the chat fragment's
 * activity; negative and neutral do nothing.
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

        this.chatFragment.getActivity().finish();
    }

    public void onNegativeClick(View dialogView) {}

    public void onNeutralClick(View dialogView) {}
}
