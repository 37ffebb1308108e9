/*
 * Passes the MediaPlayer prepared event to the static onMediaPrepared method of the trimmer.
 */
package app.trimmer;

import android.media.MediaPlayer;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public PreparedListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HgLVideoTrimmer.onMediaPrepared(this.hgLVideoTrimmer, mp);
    }
}
