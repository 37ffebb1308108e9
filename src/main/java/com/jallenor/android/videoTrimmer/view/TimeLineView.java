/*
 * Shows a row of video frames as a strip one thumbSize high. Frames are requested from the Loader
 * with a ThumbnailLoader for the current width, either when a video is set after layout or when
 * the width changes. The result comes back through setThumbnails, which may be called from any
 * thread and hands the frames to the main thread before they are drawn. setVideo drops the old
 * frames at once, so the previous video's strip is not drawn while the new one loads.
 */
package com.jallenor.android.videoTrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import app.scheduler.Loader;
import app.trimmer.frames.ThumbnailLoader;

/**
 * A strip of square frames from the video, side by side, one thumbSize wide each, covering the
 * width of the view. The frames are taken on the Loader whenever the video or the width changes.
 */
public class TimeLineView extends View {
    public Uri videoUri;
    /**
     * Both the height of the strip and the width of each frame slot: 48 dp in pixels.
     */
    public int thumbSize;
    /**
     * Null until frames arrive, and again after setVideo. It is written only on the main thread,
     * through setThumbnails.
     */
    public LongSparseArray<Bitmap> thumbnails;

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbSize = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setVideo(Uri uri) {
        videoUri = uri;
        thumbnails = null;
        invalidate();
        // Before the first layout the width is 0; onSizeChanged starts the load once the width is
        // known.
        if (getWidth() > 0) {
            loadThumbnails(getWidth());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        // The wanted height is one frame plus vertical padding; the width is left to the parent.
        int height = resolveSizeAndState(getPaddingTop() + getPaddingBottom() + thumbSize, heightMeasureSpec, 1);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change reloads, since the width is what the loader is given; a change of
        // height alone keeps the current frames.
        if (w != oldw && w > 0) {
            loadThumbnails(w);
        }
    }

    private void loadThumbnails(int width) {
        // With no video set, nothing is loaded and the strip stays empty.
        if (videoUri != null) {
            Loader.execute(new ThumbnailLoader(this, "", 0L, "", width));
        }
    }

    /** Takes the frames from any thread; they are shown on the main thread. */
    public void setThumbnails(final LongSparseArray<Bitmap> frames) {
        // Posting to the view's queue makes the field write and invalidate happen on the main
        // thread, where onDraw reads the field.
        post(new Runnable() {
            @Override
            public void run() {
                thumbnails = frames;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (thumbnails == null) {
            return;
        }
        canvas.save();
        int x = 0;
        for (int i = 0; i < thumbnails.size(); i++) {
            Bitmap bitmap = thumbnails.get(i);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, 0, null);
            }
            // x advances even for a missing frame, so a null entry leaves a blank slot instead of
            // shifting later frames left.
            x += thumbSize;
        }
        canvas.restore();
    }
}
