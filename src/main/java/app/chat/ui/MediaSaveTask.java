/*
 * Scheduler task that saves a previewed media file with its type and size through MediaUtils,
 * using the preview activity as context; the uuid, chat id and image URL go to the base
 * ThumbnailTask.
 */
package app.chat.ui;

import app.scheduler.Loader;
import app.scheduler.MediaUtils;

import com.jallenor.android.journalism.ui.PreviewScreenActivity;

import java.io.File;

public class MediaSaveTask extends Loader.ThumbnailTask {

    public final PreviewScreenActivity activity;
    public final File file;
    public final String mediaType;
    public final int width;
    public final int height;

    public MediaSaveTask(PreviewScreenActivity activity, String uuid, long chatId, String imageUrl,
                  File file, String mediaType, int width, int height) {
        super(uuid, chatId, imageUrl);
        this.activity = activity;
        this.file = file;
        this.mediaType = mediaType;
        this.width = width;
        this.height = height;
    }

    @Override
    public void execute() {
        try {
            MediaUtils.saveMediaFile(file, mediaType, width, height, activity);
        } catch (Throwable t) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
        }
    }
}
