/*
 * Passes trim progress to the trimmer's updateProgress, using only the start position. The total
 * time and fractional progress values are ignored.
 */
package app.trimmer;

import app.trimmer.listeners.ProgressListener;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class TrimProgressListener implements ProgressListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public TrimProgressListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onProgress(int startMs, int totalTimes, float totalProgress) {
        HgLVideoTrimmer.updateProgress(this.hgLVideoTrimmer, startMs);
    }
}
