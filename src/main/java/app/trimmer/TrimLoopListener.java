/*
 * When playback completes, seeks the video back to the trim start. It does not restart playback.
 */
package app.trimmer;

import android.media.MediaPlayer;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class TrimLoopListener implements MediaPlayer.OnCompletionListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public TrimLoopListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.hgLVideoTrimmer.videoView.seekTo(this.hgLVideoTrimmer.startMs);
    }
}
