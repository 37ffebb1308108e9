/*
 * A thin entry point for the preview screen: saveMediaFile passes its arguments straight to
 * TrimWriter.writeTrim.
 */
package app.scheduler;

import com.jallenor.android.journalism.ui.PreviewScreenActivity;

import java.io.File;

/**
 * Media work the preview screen queues on the Loader.
 */
public class MediaUtils {

    /**
     * Saves the part of the video file between startMs and endMs as a new file in the folder
     * dstDir. The preview screen is told the result through its trim callbacks: onTrimSuccess with
     * the new file, or onError.
     */
    public static void saveMediaFile(File file, String dstDir, int startMs, int endMs, PreviewScreenActivity activity) {
        // The activity is handed over as the TrimCallback, and the int bounds widen to long. Its
        // callbacks run on the main thread.
        TrimWriter.writeTrim(file, dstDir, startMs, endMs, activity);
    }
}
