/*
 * Reports a MediaPlayer error to the trimmer callback, when one is set, with the error code in the
 * message.
 */
package app.trimmer;

import android.media.MediaPlayer;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final HgLVideoTrimmer hgLVideoTrimmer;

    public PlaybackErrorListener(HgLVideoTrimmer trimmer) {
        this.hgLVideoTrimmer = trimmer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int errorCode, int extra) {
        if (this.hgLVideoTrimmer.callback != null) {
            this.hgLVideoTrimmer.callback.onError("Something went wrong reason : " + errorCode);
        }
        // Returning false tells MediaPlayer the error was not handled, so it then calls its
        // completion listener.
        return false;
    }
}
