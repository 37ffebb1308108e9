/*
 * Holds the per-view loading state on the main side and does the heavy work in LoadTask on a
 * shared thread pool. loadImage checks the memory cache first, then shows the placeholder and
 * queues a LoadTask. The task waits while loading is paused, fetches the bytes, decodes them,
 * crops them when isProfile is set, caches the result and posts it back to the main thread. The
 * pendingTasks map ties each view to its newest task, so a late result for a view that has moved
 * on is dropped. Call addImageCache before loading, or every load fetches from the source with no
 * caching.
 */
package app.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.ui.loading.LoadingListener;

/**
 * Loads images into ImageViews off the main thread, decoded down to the size given to the
 * constructor. Addresses (http/https) are downloaded with HttpURLConnection into the disk cache of
 * the attached {@link ImageCache}; content:, file: and android.resource: URIs and plain file paths
 * are read directly. Decoded bitmaps are kept in the cache's memory part.
 */
public class ConversationHelper implements LoadingListener {

    public static final String TAG = "ConversationHelper";
    public static final int FADE_IN_TIME = 200;

    /**
     * Static pool shared by every instance, so at most three images load at once across the app;
     * further tasks wait in its queue.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    /** Cross-fades a loaded image over the placeholder. */
    public boolean fadeInEnabled = true;
    /** While set, pending loads stop without loading or showing anything. */
    public volatile boolean exitTasksEarly = false;
    /** Profile pictures are shown cut to a circle. */
    public volatile boolean isProfile = false;

    public final Context context;
    public final int imageSize;
    /**
     * Null until addImageCache runs. While null, both the memory and disk caches are skipped.
     */
    public ImageCache imageCache;
    public int placeholderResId;
    public volatile boolean cacheEnabled = true;
    /**
     * Read and written only while holding pauseLock.
     */
    public boolean paused = false;
    public final Object pauseLock = new Object();
    /**
     * Weak keys let a collected view drop out together with its task. The map isn't synchronized,
     * and the posted result reads and removes entries on the main thread.
     */
    public final Map<ImageView, LoadTask> pendingTasks = new WeakHashMap<ImageView, LoadTask>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ConversationHelper(Context context, int imageSize) {
        // The application context is kept so a long-lived helper doesn't hold an activity; the
        // given context is used only when none is available.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.imageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheBuilder builder) {
        // Helpers built with the same folder name in the same fragment manager get the same cache.
        imageCache = ImageCache.findOrCreateCache(fragmentManager, builder);
    }

    public void setPlaceholderImage(int resId) {
        placeholderResId = resId;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /**
     * Holds back loads that have not started while true (the list is scrolling); false lets them
     * run.
     */
    public void setLoading(boolean pause) {
        // Wakes every task blocked in LoadTask.run; each one re-checks the flags before going on.
        synchronized (pauseLock) {
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Shows the image of data (an address, URI or file path) in imageView. Work still pending for
     * another image in the same view is cancelled; the placeholder shows until the image is ready.
     */
    public void loadImage(Object data, ImageView imageView) {
        // Null data cancels any pending load and leaves just the placeholder.
        if (data == null) {
            cancelTask(imageView);
            showPlaceholder(imageView);
            return;
        }
        String source = String.valueOf(data);
        // Size and the profile flag are part of the key, so "a.jpg#200" and "a.jpg#200#profile"
        // are cached separately, as square and circle images.
        String memoryKey = source + "#" + imageSize + (isProfile ? "#profile" : "");

        LoadTask previous = pendingTasks.get(imageView);
        if (previous != null) {
            // The same image is already on its way to this view, so it is left running rather than
            // restarted.
            if (previous.memoryKey.equals(memoryKey)) {
                return;
            }
            cancelTask(imageView);
        }

        // A memory hit is shown at once, without the fade.
        Bitmap cached = (cacheEnabled && imageCache != null) ? imageCache.getBitmapFromMemCache(memoryKey) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        showPlaceholder(imageView);
        LoadTask task = new LoadTask(source, memoryKey, imageView);
        // The entry is made before submitting so the posted result finds this task. Future is set
        // only after submit, but cancelTask's flag still stops the task in the meantime.
        pendingTasks.put(imageView, task);
        task.future = EXECUTOR.submit(task);
    }

    public void cancelTask(ImageView imageView) {
        // Removing the entry alone makes the posted result ignore this task. cancel(false) only
        // keeps a queued task from starting and does not interrupt one already running.
        LoadTask task = pendingTasks.remove(imageView);
        if (task != null) {
            task.cancelled = true;
            if (task.future != null) {
                task.future.cancel(false);
            }
        }
    }

    public void showPlaceholder(ImageView imageView) {
        // Zero means no placeholder was set, so the view is cleared.
        if (placeholderResId != 0) {
            imageView.setImageResource(placeholderResId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public void showImage(ImageView imageView, Bitmap bitmap) {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        if (fadeInEnabled) {
            // The fade starts from what the view shows now, usually the placeholder, or from
            // transparent when it shows nothing.
            Drawable start = imageView.getDrawable() != null ? imageView.getDrawable() : new ColorDrawable(Color.TRANSPARENT);
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{start, bitmapDrawable});
            transition.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transition);
            transition.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageDrawable(bitmapDrawable);
        }
    }

    /**
     * Bytes of the image: from the disk cache or the network for addresses, else from the URI or
     * file.
     */
    public byte[] fetchBytes(String source) throws IOException {
        // Only http and https addresses use the disk cache, keyed by the full address.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            if (cacheEnabled && imageCache != null) {
                File file = imageCache.getDiskCacheFile(source);
                if (!file.exists()) {
                    byte[] bytes = download(source);
                    if (bytes == null) {
                        return null;
                    }
                    // Bytes go to a .tmp file first and are renamed after closing, so the final
                    // name only appears once the file is complete.
                    File tmp = new File(file.getPath() + ".tmp");
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    tmp.renameTo(file);
                    return bytes;
                }
                // A cache hit reads the stored file instead of the network.
                return readAll(new FileInputStream(file));
            }
            return download(source);
        }
        // These schemes go through the ContentResolver. Anything else is opened as a plain file
        // path.
        if (source.startsWith("content:") || source.startsWith("file:") || source.startsWith("android.resource:")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(source));
            return in == null ? null : readAll(in);
        }
        return readAll(new FileInputStream(source));
    }

    public byte[] download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status but 200, such as 404, yields null; the task then shows nothing and the
            // placeholder stays.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + connection.getResponseCode() + " for " + address);
                return null;
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Takes ownership of the stream and closes it whether reading succeeds or fails.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least imageSize.
     */
    public Bitmap decodeSampled(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the width and height without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        // An imageSize of zero or less decodes at full size.
        if (imageSize > 0) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Example: 1600x1200 with imageSize 200 gives halves 800x600. Sample 1 passes, sample
            // 2 passes with 400 and 300, and sample 4 stops at 150 < 200. The sample size is 4, so
            // the bitmap decodes at 400x300.
            while ((halfHeight / sampleSize) >= imageSize && (halfWidth / sampleSize) >= imageSize) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Returns null for bytes that aren't a decodable image, and the task then shows nothing.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static Bitmap cropCircle(Bitmap source) {
        // The output is a square as wide as the shorter side.
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Shifting the shader centres the source. For example, 300x200 gives side 200 and a shift
        // of 50 to the left, so the middle 200 columns fill the circle.
        matrix.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Only the circle is painted, so the corners of the ARGB_8888 bitmap stay transparent.
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return output;
    }

    /**
     * One load for one view. It runs on EXECUTOR and hands its bitmap to the main thread through
     * mainHandler.
     */
    public class LoadTask implements Runnable {
        public final String source;
        public final String memoryKey;
        public final WeakReference<ImageView> imageViewRef;
        /**
         * Volatile because cancelTask sets it on the caller's thread while the pool thread reads
         * it.
         */
        public volatile boolean cancelled;
        /**
         * Stays null until loadImage assigns the result of submit.
         */
        public Future<?> future;

        public LoadTask(String source, String memoryKey, ImageView imageView) {
            this.source = source;
            this.memoryKey = memoryKey;
            this.imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            synchronized (pauseLock) {
                // The loop re-checks after every wake, because notifyAll wakes all tasks. A task
                // cancelled while waiting wakes only on setLoading(false) or an interrupt.
                while (paused && !cancelled && !exitTasksEarly) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without posting anything.
                        return;
                    }
                }
            }
            // Last check before the costly fetch; a collected view means there is nowhere to show
            // the image.
            if (cancelled || exitTasksEarly || imageViewRef.get() == null) {
                return;
            }

            Bitmap bitmap = null;
            try {
                byte[] bytes = fetchBytes(source);
                if (bytes != null) {
                    bitmap = decodeSampled(bytes);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not load " + source, e);
            }
            if (bitmap != null && isProfile) {
                bitmap = cropCircle(bitmap);
            }
            // The bitmap is cached even if the task was cancelled meanwhile, so a later load of
            // the same key is a memory hit.
            if (bitmap != null && cacheEnabled && imageCache != null) {
                imageCache.addBitmapToMemCache(memoryKey, bitmap);
            }

            final Bitmap result = bitmap;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = imageViewRef.get();
                    // If another load replaced or cancelled this task, the map no longer holds it
                    // and the result is dropped. A reused view therefore never shows an older
                    // image.
                    if (imageView == null || pendingTasks.get(imageView) != LoadTask.this) {
                        return;
                    }
                    // The entry is removed before showing, so a later loadImage of the same key
                    // does not mistake it for work still running.
                    pendingTasks.remove(imageView);
                    if (result != null && !cancelled && !exitTasksEarly) {
                        showImage(imageView, result);
                    }
                }
            });
        }
    }
}
