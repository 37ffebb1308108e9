/*
 * Receives the outcome of a video trim: a pair of progress calls around the work, then exactly one
 * of a result Uri, a cancel or an error.
 */
package app.chat.client.media.trim;

import android.net.Uri;

/**
 * Result of a video trim, set on the trimmer with setOnTrimVideoListener. TrimWriter calls these
 * on the main thread.
 */
public interface TrimCallback {
    /** The trim has started; a progress display may be shown. */
    void showProgress();

    /** The trim has ended, with or without success; a progress display may be removed. */
    void hideProgress();

    /** The trimmed file, or the original when the whole video was kept. */
    void onTrimSuccess(Uri uri);

    /** The user left the trimmer without trimming. */
    void onTrimCancelled();

    /**
     * The trim failed; message describes the failure.
     */
    void onError(String message);
}
