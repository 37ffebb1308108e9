/*
 * Declares the four lifecycle callbacks that an image load reports, each given the image URI and
 * the target view, redeclared over the Universal Image Loader listener it extends.
 */
package app.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Listener for image loading process.
 */
public interface ImageLoadingListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap imageBitmap);

	void onLoadingCancelled(String imageUri, View view);

}
