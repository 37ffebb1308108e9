/*
 * Starts a trim when clicked. If the whole video is selected, it returns the original URI at once.
 * Otherwise it pauses playback, reads the video duration and may widen a short selection. It then
 * calls showProgress and queues a VideoTrimTask, which writes to the file at the video URI's own
 * path.
 */
package app.trimmer;

import android.media.MediaMetadataRetriever;
import android.view.View;

import androidx.annotation.RequiresApi;

import app.scheduler.Loader;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

import java.io.File;

public class TrimClickListener implements View.OnClickListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public TrimClickListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    @RequiresApi(api = 10)
    public void onClick(View view) {
        // Whole video selected: no trimming needed
        if (this.hgLVideoTrimmer.startMs <= 0 && this.hgLVideoTrimmer.endMs >= this.hgLVideoTrimmer.durationMs) {
            // When no trim is needed, no progress is shown and no task is queued.
            if (this.hgLVideoTrimmer.callback != null) {
                this.hgLVideoTrimmer.callback.onTrimSuccess(this.hgLVideoTrimmer.videoUri);
            }
            return;
        }
        this.hgLVideoTrimmer.playOverlay.setVisibility(View.VISIBLE);
        this.hgLVideoTrimmer.videoView.pause();
        MediaMetadataRetriever importTransformer = new MediaMetadataRetriever();
        importTransformer.setDataSource(this.hgLVideoTrimmer.getContext(), this.hgLVideoTrimmer.videoUri);
        // Key 9 is METADATA_KEY_DURATION, so times is the duration in milliseconds. parseLong
        // throws if the retriever returns no value.
        long times = Long.parseLong(importTransformer.extractMetadata(9));
        File dst = new File(this.hgLVideoTrimmer.videoUri.getPath());
        // Stretch a selection shorter than one second, first at the end, else at the start
        if (this.hgLVideoTrimmer.minSpanMs < 1000) {
            // Example: with minSpanMs 600 the shortfall is 400. With times 10000 and endMs 5000,
            // the remaining 5000 is more than 400, so endMs becomes 5400. Near the end of the
            // video, startMs moves back by 400 instead, but only if it is above 400. Otherwise
            // nothing changes.
            if (times - ((long) this.hgLVideoTrimmer.endMs) > ((long) (1000 - this.hgLVideoTrimmer.minSpanMs))) {
                this.hgLVideoTrimmer.endMs = this.hgLVideoTrimmer.endMs + (1000 - this.hgLVideoTrimmer.minSpanMs);
            } else if (this.hgLVideoTrimmer.startMs > 1000 - this.hgLVideoTrimmer.minSpanMs) {
                this.hgLVideoTrimmer.startMs = this.hgLVideoTrimmer.startMs - (1000 - this.hgLVideoTrimmer.minSpanMs);
            }
        }
        // The task reads startMs and endMs when it runs, so the adjustments above take effect.
        if (this.hgLVideoTrimmer.callback != null) {
            this.hgLVideoTrimmer.callback.showProgress();
        }
        // The trim runs asynchronously; showProgress has already fired when the task is queued.
        Loader.execute(new VideoTrimTask(this.hgLVideoTrimmer, "", 0L, "", dst));
    }
}
