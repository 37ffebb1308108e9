/*
 * Connects the playback seek bar to the trimmer. Progress changes go to onSeekBarProgress with the
 * fromUser flag, and releasing the bar goes to onSeekBarStopped.
 */
package app.trimmer;

import android.view.View;
import android.widget.SeekBar;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public SeekBarListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        HgLVideoTrimmer.onSeekBarProgress(this.hgLVideoTrimmer, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.hgLVideoTrimmer.handler.removeMessages(2);
        this.hgLVideoTrimmer.videoView.pause();
        this.hgLVideoTrimmer.playOverlay.setVisibility(View.VISIBLE);
        // Touching the bar pauses playback the same way as a range-bar drag does, and it also
        // calls setSeeking(false).
        this.hgLVideoTrimmer.setSeeking(false);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        HgLVideoTrimmer.onSeekBarStopped(this.hgLVideoTrimmer, seekBar);
    }
}
