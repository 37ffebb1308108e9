/*
 * Builds a strip of evenly spaced video thumbnails for a TimeLineView as a background loader task.
 * execute reads the video duration, divides the view width into square slots of thumbSize pixels,
 * grabs one frame per slot at equal time steps and scales each frame to the slot. The frames,
 * keyed by slot index, are handed to the timeline in a single setThumbnails call. Any Throwable
 * along the way goes to the thread's default uncaught-exception handler.
 */
package app.trimmer.frames;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.LongSparseArray;

import androidx.annotation.RequiresApi;

import app.scheduler.Loader;
import com.jallenor.android.videoTrimmer.view.TimeLineView;

@SuppressWarnings("WeakerAccess")
public class ThumbnailLoader extends Loader.ThumbnailTask {

    public final TimeLineView timeline;

    /**
     * The pixel width to fill. Together with timeline.thumbSize it fixes how many thumbnails are
     * taken.
     */
    public final int viewWidth;


    public ThumbnailLoader(TimeLineView timeline, String taskToken, long timestamp, String filePath, int viewWidth) {
        super(taskToken, timestamp, filePath);
        this.timeline = timeline;
        this.viewWidth = viewWidth;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void execute() {
        try {
            LongSparseArray<Bitmap> frames = new LongSparseArray<>();
            MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();
            // Frames are read from timeline.videoUri through the timeline's Context.
            mediaMetaData.setDataSource(timeline.getContext(), timeline.videoUri);

            // The duration metadata is in milliseconds, while getFrameAtTime takes microseconds,
            // hence the factor of 1000. For example, "5000" becomes 5,000,000. A missing duration
            // makes parseInt throw, which lands in the outer catch.
            long length = Integer.parseInt(mediaMetaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;  //microsecond

            int dstW = timeline.thumbSize;
            int dstH = timeline.thumbSize;

            // The count is rounded up so the slots cover the full width. For example, a width of
            // 1000 with thumbSize 300 gives 3.33, which rounds up to 4 thumbnails. A viewWidth of
            // 0 gives 0 thumbnails, and the division on the next line then throws
            // ArithmeticException into the outer catch.
            int numThumbs = (int) Math.ceil((float) viewWidth / dstW);

            // For example, 5,000,000 µs split into 4 slots gives 1,250,000 µs. Frames are taken at
            // 0, 1.25 s, 2.5 s and 3.75 s, so the last slot starts one interval before the end.
            long interval = length / numThumbs;

            for (int i = 0; i < numThumbs; i++) {
                // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested time, not an
                // exact frame, and may return null.
                Bitmap bitmap = mediaMetaData.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    // If scaling fails, for example on a null frame, the exception is only printed
                    // and the unscaled value is stored as is.
                    bitmap = Bitmap.createScaledBitmap(bitmap, dstW, dstH, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frames.put(i, bitmap);  //bitmap 可能为null
            }
            // The retriever is released before the frames are handed off, since they no longer
            // depend on it.
            mediaMetaData.release();
            timeline.setThumbnails(frames);
        } catch (Throwable e) {
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            h.uncaughtException(Thread.currentThread(), e);
        }
    }

}
