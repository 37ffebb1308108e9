/*
 * Cancels trimming: it stops video playback first, then reports onTrimCancelled to the callback
 * when one is set.
 */
package app.trimmer;

import android.view.View;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class StopClickListener implements View.OnClickListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public StopClickListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onClick(View view) {
        this.hgLVideoTrimmer.videoView.stopPlayback();
        if (this.hgLVideoTrimmer.callback != null) {
            this.hgLVideoTrimmer.callback.onTrimCancelled();
        }
    }
}
