/*
 * Listener for live changes to the trimmer's selected range and the output size it implies.
 */
package app.chat.client.media.trim;

/**
 * Told when the user moves the trimmer's range, set with setOnHgLVideoListener: the new start and
 * end in milliseconds and the size in bytes the trimmed file is expected to have.
 */
public interface VideoTrimListener {
    void onVideoTrimmed(int startMs, int endMs, long estimatedSize);
}
