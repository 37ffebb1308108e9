/*
 * Forwards a MediaPlayer's prepared event to the preview's fitVideoToView, so the video is sized
 * only once the player is prepared.
 */
package app.chat.ui;

import android.media.MediaPlayer;

import com.jallenor.android.journalism.ui.ChatUploadImagePreview;

public class PreviewPlayerListener implements MediaPlayer.OnPreparedListener {
    public final ChatUploadImagePreview preview;

    public PreviewPlayerListener(ChatUploadImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preview.fitVideoToView(mp);
    }
}
