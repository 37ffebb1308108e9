/*
 * Background Loader task that writes the selected range of the source video to the destination
 * file through TrimWriter. It reads startMs, endMs and the callback from the trimmer when execute
 * runs, so changes made before then are included. Any Throwable is handed to the default
 * uncaught-exception handler instead of escaping execute.
 */
package app.trimmer;

import app.scheduler.Loader;
import app.scheduler.TrimWriter;

import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;

import java.io.File;

public class VideoTrimTask extends Loader.ThumbnailTask {
    public final File destination;
    public final HgLVideoTrimmer trimmer;

    public VideoTrimTask(HgLVideoTrimmer trimmer, String location, long time, String sign, File destination) {
        super(location, time, sign);
        this.trimmer = trimmer;
        this.destination = destination;
    }

    @Override
    public void execute() {
        try {
            TrimWriter.writeTrim(this.destination, HgLVideoTrimmer.getSourcePath(this.trimmer), this.trimmer.startMs, this.trimmer.endMs, this.trimmer.callback);
        } catch (Throwable th) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
        }
    }
}
