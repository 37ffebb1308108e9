package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Listener to set the visibility of imageview initially invisible and after the image loading is
 * complete set it to visible
 */

public class ImageVisibilityListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {


    @Override
    public void onLoadingStarted(String imageUri, View view) {

        // Hidden as loading starts. The bitmap callback shows it again.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Left empty, so a failed load leaves the view invisible.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
    }
}
