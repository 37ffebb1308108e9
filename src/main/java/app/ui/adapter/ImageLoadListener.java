/*
 * Hides the target view as soon as the image loader starts loading into it and shows it again once
 * the bitmap has arrived. INVISIBLE, not GONE, is used, so the view keeps its layout space while
 * it loads.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import app.imageloader.listener.SimpleImageLoadingListener;

public class ImageLoadListener extends SimpleImageLoadingListener {

    public ImageLoadListener(
            MessageAdapter.MessageViewHolder holder) {
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            view.setVisibility(View.VISIBLE);
        }
}
