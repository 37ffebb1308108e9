package app.imageloader.processor;

import android.graphics.Bitmap;

/**
 * Provides method to process image {@linkplain android.graphics.Bitmap bitmap}.
 */
public interface BitmapProcessor {
	/**
	 * Processes image bitmap.
	 *
	 * @param bitmap Original image bitmap
	 * @return Processed image bitmap
	 */
	Bitmap process(Bitmap bitmap);
}
