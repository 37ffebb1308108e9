/*
 * Toggles playback of the trimmer's video on a confirmed single tap, keeping the play overlay, the
 * trimmer handler's message 2 and the video view in step.
 */
package app.trimmer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class PlayPauseTapListener extends GestureDetector.SimpleOnGestureListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public PlayPauseTapListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // While the video is playing, the tap pauses it, shows the overlay and drops any pending
        // message 2. Otherwise the tap hides the overlay, sends message 2 again and starts
        // playback.
        if (this.hgLVideoTrimmer.videoView.isPlaying()) {
            this.hgLVideoTrimmer.playOverlay.setVisibility(View.VISIBLE);
            this.hgLVideoTrimmer.handler.removeMessages(2);
            this.hgLVideoTrimmer.videoView.pause();
        } else {
            this.hgLVideoTrimmer.playOverlay.setVisibility(View.GONE);
            // The flag is cleared before seeking, so the jump to startMs happens once, on the next
            // play after the flag was set.
            if (this.hgLVideoTrimmer.needsSeekToStart) {
                this.hgLVideoTrimmer.needsSeekToStart = false;
                this.hgLVideoTrimmer.videoView.seekTo(this.hgLVideoTrimmer.startMs);
            }
            this.hgLVideoTrimmer.handler.sendEmptyMessage(2);
            this.hgLVideoTrimmer.videoView.start();
        }
        // Returning true marks the tap as consumed.
        return true;
    }
}
