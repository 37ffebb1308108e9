/*
 * Implements every callback of ImageLoadingListener with an empty body, so a subclass overrides
 * only the events it needs and ignores the rest.
 */
package app.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Simple implementation of {@link ImageLoadingListener} with empty methods.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
