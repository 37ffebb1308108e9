/*
 * Runnable that resets a MessageAdapter row by setting its chatRelative background to the
 * transparent colour, which it resolves through the owning adapter's context.
 */
package app.ui.adapter;

import com.jallenor.android.enterprisechat.R;

public class ResetBackgroundTask implements Runnable {
    public final MessageAdapter.MessageViewHolder holder;
    public final MessageAdapter owner;

    /**
     * Holds both references until run, so the holder and adapter stay reachable while the task is
     * pending.
     */
    public ResetBackgroundTask(MessageAdapter messageAdapter, MessageAdapter.MessageViewHolder messageViewHolder) {
        owner = messageAdapter;
        this.holder = messageViewHolder;
    }

    @Override
    public void run() {
        holder.chatRelative.setBackgroundColor(owner.context.getResources().getColor(R.color.transparent));
    }
}
