package app.trimmer.frames;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class ThumbFrame {

    /**
     * expected to be {@code null} before setBitmap is called
     */
    public Bitmap bitmap;

    public int width, height;

    public int position;

    public float scale;

    public float pivotX = 0;
    public float pivotY = 0;

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @param bitmap to change bitmap
     */
    public final void setBitmap(@NonNull Bitmap bitmap) {
        // Width and height are cached only here, so they go stale if bitmap is assigned directly.
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }
}
