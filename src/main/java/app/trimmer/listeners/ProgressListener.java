/*
 * A single callback whose three arguments describe the same playback moment.
 */
package app.trimmer.listeners;

/**
 * Told the playback position while the trimmer plays: the position and the duration in
 * milliseconds, and the position as a percentage of the duration.
 */
public interface ProgressListener {
    void onProgress(int timeMs, int durationMs, float percent);
}
