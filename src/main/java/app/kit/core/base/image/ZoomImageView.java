/*
 * Draws one RotatedBitmap through a composed matrix, in which baseMatrix fits the rotated bitmap
 * into the view and displayMatrix adds zoom and pan on top. setImageRotatedBitmap computes the
 * base and resets the zoom; when the view has no width yet it defers itself until onLayout, which
 * also refits the base on every layout. zoomAround, zoomTo, panBy and centerImage change only
 * displayMatrix and then push the composed result with setImageMatrix. getUnrotatedMatrix gives
 * the same mapping for coordinates in the unrotated bitmap.
 */
package app.kit.core.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.image.RotatedBitmap;

/**
 * ImageView that shows one bitmap fitted into the view (with its rotation applied) and lets it
 * be zoomed and panned. The drawn matrix is the fitting base matrix followed by displayMatrix,
 * which holds the zoom and pan; a scale of 1 is the fitted image.
 */
public class ZoomImageView extends ImageView {
    public final Matrix baseMatrix = new Matrix();
    public final Matrix displayMatrix = new Matrix();
    /**
     * Reused by every getImageViewMatrix call, so a caller that keeps the result past the next
     * call must copy it.
     */
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The bitmap on show, with its rotation; null before one is set. */
    public RotatedBitmap sharedInstance;
    public float maxZoom = 1f;
    private Runnable pendingSet;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap fitted into the view with zoom and pan reset. Before the view has a size the
     * call waits for the first layout.
     */
    public void setImageRotatedBitmap(final RotatedBitmap bitmap) {
        // Before the first layout the width is 0, and maxZoom divides by it. The call is stored
        // for onLayout to replay, and only the latest such call is kept.
        if (getWidth() <= 0) {
            pendingSet = new Runnable() {
                @Override
                public void run() {
                    setImageRotatedBitmap(bitmap);
                }
            };
            return;
        }
        sharedInstance = bitmap;
        setImageBitmap(bitmap.bitmap);
        getProperBaseMatrix(bitmap, baseMatrix, true);
        displayMatrix.reset();
        setImageMatrix(getImageViewMatrix());
        // Four times the larger ratio of rotated bitmap size to view size, but never below 1: a
        // 4000 px wide bitmap in a 1000 px wide view gives 16, and a 500 px one gives 2.
        maxZoom = Math.max(1f, Math.max((float) bitmap.getRotatedWidth() / getWidth(),
                (float) bitmap.getRotatedHeight() / getHeight()) * 4f);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Runnable r = pendingSet;
        if (r != null) {
            // Cleared before running, so the stored call runs once.
            pendingSet = null;
            r.run();
        }
        // Refitting on each layout follows view size changes; displayMatrix is left alone, so zoom
        // and pan carry over.
        if (sharedInstance != null) {
            getProperBaseMatrix(sharedInstance, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
        }
    }

    public Matrix getImageViewMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies displayMatrix after the base, so zoom and pan act in view coordinates
        // on the already fitted image.
        drawMatrix.postConcat(displayMatrix);
        return drawMatrix;
    }

    /** Maps unrotated bitmap coordinates to the view: the fitting without the rotation, then zoom and pan. */
    public Matrix getUnrotatedMatrix() {
        Matrix unrotated = new Matrix();
        if (sharedInstance != null) {
            // Without the rotation, the scale and centring still come from the rotated size.
            getProperBaseMatrix(sharedInstance, unrotated, false);
        }
        unrotated.postConcat(displayMatrix);
        return unrotated;
    }

    /** Fits the rotated bitmap into the view, centred, enlarging at most 3 times. */
    private void getProperBaseMatrix(RotatedBitmap bitmap, Matrix matrix, boolean includeRotation) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getRotatedWidth();
        float h = bitmap.getRotatedHeight();
        matrix.reset();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The smaller of the two fit ratios, each capped at 3. A 100 by 50 bitmap in a 1000 by 800
        // view gives min(3, 3) = 3, while a 2000 by 1000 bitmap gives min(0.5, 0.8) = 0.5.
        float scale = Math.min(Math.min(viewWidth / w, 3f), Math.min(viewHeight / h, 3f));
        if (includeRotation && bitmap.rotation != 0 && bitmap.bitmap != null) {
            // Rotates about the bitmap centre: the centre is moved to the origin, rotated, then
            // moved to the centre of the rotated size, so the rotated image starts at (0, 0).
            matrix.preTranslate(-bitmap.bitmap.getWidth() / 2f, -bitmap.bitmap.getHeight() / 2f);
            matrix.postRotate(bitmap.rotation);
            matrix.postTranslate(w / 2f, h / 2f);
        }
        matrix.postScale(scale, scale);
        // In the 0.5 example the image becomes 1000 by 500 and is shifted by (0, 150).
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    public float getScale() {
        displayMatrix.getValues(values);
        // In this class displayMatrix only receives uniform scales and translations, so the x
        // scale entry is the zoom factor.
        return values[Matrix.MSCALE_X];
    }

    /** Sets the zoom to scale (at most maxZoom) around the view point (x, y), then recentres. */
    public void zoomAround(float scale, float x, float y) {
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        // The factor is relative to the current zoom: going from 2 to 3 posts a scale of 1.5 about
        // (x, y).
        float delta = scale / getScale();
        displayMatrix.postScale(delta, delta, x, y);
        setImageMatrix(getImageViewMatrix());
        // Recentring afterwards keeps a zoom-out from leaving gaps at the edges.
        centerImage();
    }

    /** Zooms to scale around (x, y) step by step over durationMs. */
    public void zoomTo(final float scale, final float x, final float y, final float durationMs) {
        final float startScale = getScale();
        // Linear rate: going from 1 to 3 over 200 ms is 0.01 per ms, so after 50 ms the target is
        // 1.5.
        final float perMs = (scale - startScale) / durationMs;
        final long startTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Capping at durationMs makes the last step land exactly on scale and stops the
                // reposting below.
                float elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
                zoomAround(startScale + perMs * elapsed, x, y);
                if (elapsed < durationMs) {
                    // Re-posts this same runnable, so a step runs each time the main looper
                    // reaches it until the time is up.
                    handler.post(this);
                }
            }
        });
    }

    /** Moves the image by (dx, dy); the caller updates the drawn matrix. */
    public void pan(float dx, float dy) {
        displayMatrix.postTranslate(dx, dy);
    }

    public void panBy(float dx, float dy) {
        pan(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Centres an image smaller than the view, and pulls a larger one back so that no gap shows at
     * its edges.
     */
    public void centerImage() {
        if (sharedInstance == null || sharedInstance.bitmap == null) {
            return;
        }
        Bitmap bitmap = sharedInstance.bitmap;
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap's own rectangle is mapped through the full matrix, giving the image's current
        // extent in view coordinates.
        getImageViewMatrix().mapRect(rect);
        float dx = 0;
        float dy = 0;
        int viewHeight = getHeight();
        // Per axis, a smaller image is centred and a larger one is moved to close a gap at one
        // edge. For example, top 40 on an image taller than the view gives dy -40.
        if (rect.height() < viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        int viewWidth = getWidth();
        if (rect.width() < viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        pan(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }
}
