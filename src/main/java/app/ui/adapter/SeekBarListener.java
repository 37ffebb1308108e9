/*
 * Keeps an audio message's seek bar and the chat fragment's media player in step. Releasing the
 * thumb seeks the player to the bar's progress. Reaching the bar's maximum rewinds the player to 0
 * and shows the play button in place of stop. The player is reached through the holder's adapter
 * listener, which must be a ChatMessageHandler.
 */
package app.ui.adapter;

import android.view.View;
import android.widget.SeekBar;

import app.chat.ui.ChatMessageHandler;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final MessageAdapter.MessageViewHolder owner;

    public SeekBarListener(
            MessageAdapter.MessageViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Runs for user and programmatic changes alike, since the fromUser flag is ignored.
        if ( i >= seekBar.getMax()) {
            ((ChatMessageHandler) owner.adapter.listener).fragment.mediaPlayer.seekTo(0);
            owner.playButton.setVisibility(View.VISIBLE);
            owner.stopButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // MediaPlayer.seekTo takes milliseconds, so the bar's progress and maximum are used as
        // milliseconds.
        int progress = seekBar.getProgress();
        ((ChatMessageHandler) owner.adapter.listener).fragment.mediaPlayer.seekTo(progress);
    }
}
