/*
 * Connects range-bar thumb events to the trimmer. Starting a drag pauses playback, drops the
 * handler's pending message 2 and shows the play overlay. Each update passes the thumb index and
 * seek point to onRangeSeekUpdated. Move and end events are ignored.
 */
package app.trimmer;

import android.view.View;

import app.trimmer.listeners.RangeSeekCallback;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;
import com.jallenor.android.videoTrimmer.view.RangeSeekBarView;

public class RangeSeekListener implements RangeSeekCallback {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public RangeSeekListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onSeekMoved(RangeSeekBarView rangeBar, int thumbHit, float seekPoint) {
    }

    @Override
    public void onSeekUpdated(RangeSeekBarView rangeBar, int thumbHit, float seekPoint) {
        HgLVideoTrimmer.onRangeSeekUpdated(this.hgLVideoTrimmer, thumbHit, seekPoint);
    }

    @Override
    public void onSeekStarted(RangeSeekBarView rangeBar, int thumbHit, float seekPoint) {
        // The pending message is removed before pausing, so that no queued message 2 acts while
        // the user drags a thumb.
        this.hgLVideoTrimmer.handler.removeMessages(2);
        this.hgLVideoTrimmer.videoView.pause();
        this.hgLVideoTrimmer.playOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSeekEnded(RangeSeekBarView rangeBar, int thumbHit, float seekPoint) {
    }
}
