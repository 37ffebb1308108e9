/*
 * Receives the image-loading callbacks for GuruTrendingAdapter2's network thumbnail loads. The
 * target view is hidden when loading starts and faded in over 300 ms through the owner's fadeIn
 * once the bitmap arrives. A failed load does nothing, so the view stays invisible.
 */
package app.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import app.imageloader.listener.SimpleImageLoadingListener;

public class ThumbnailLoadListener2 extends SimpleImageLoadingListener{

    public final GuruTrendingAdapter2 owner;

    public ThumbnailLoadListener2(GuruTrendingAdapter2 owner) {
        super();
        this.owner=owner;
    }

    @Override
    public void onLoadingStarted(String uri, View imageView) {
        imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadingFailed(String uri, View imageView, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The cast assumes the target is an ImageView, which holds for the topic images that
        // GuruTrendingAdapter2 loads.
        owner.fadeIn((ImageView)view, 300);
    }
}
