/*
 * Counts down once and, when time runs out, hides the chat fragment's typing line under the
 * toolbar title; ticks do nothing, so only the end of the countdown matters.
 */
package app.chat.ui;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.ChatFragment;

public class ChatTypingTimer extends CountDownTimer {
    public final ChatFragment chatFragment;

    public ChatTypingTimer(ChatFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        chatFragment = fragment;
    }

    public void onFinish() {
        ChatFragment chat = chatFragment;
        if (chat.titleView != null) {
            TextView titleTV = (TextView) chat.toolbar.findViewById(R.id.toolbar_title);
            titleTV.setSingleLine(false);
            chat.titleView.setText("");
            chat.titleView.setVisibility(View.GONE);
        }

        // Runs whether or not titleView exists, leaving chat.typingTimer null once the countdown
        // has ended.
        chat.typingTimer.cancel();
        chat.typingTimer = null;
    }

    public void onTick(long millisUntilFinished) {
    }
}
