/*
 * Pairs a bitmap with a rotation in degrees and reports its size as shown after rotation, swapping
 * width and height when the number of whole quarter turns is odd.
 */
package app.image;

import android.graphics.Bitmap;

public class RotatedBitmap {
    public Bitmap bitmap;
    public int rotation;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The rotation keeps its sign. For -90, (-90/90)%2 is -1, which is non-zero, so the
        // dimensions swap; 180 gives 0 and they don't.
        this.rotation = rotation % 360;
    }

    public int getRotatedHeight() {
        if (bitmap == null) {
            return 0;
        } else {
            if (((this.rotation / 90) % 2) != 0) {
                return bitmap.getWidth();
            }
            return bitmap.getHeight();
        }
    }

    public int getRotatedWidth() {
        if (bitmap == null) {
            return 0;
        } else {
            if (((this.rotation / 90) % 2) != 0) {
                return bitmap.getHeight();
            }
            return bitmap.getWidth();
        }
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            // Cleared so both sizes then read 0.
            bitmap = null;
        }
    }
}
