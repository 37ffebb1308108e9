/*
 * Receives image loader callbacks for a preview holder. A finished load shows the bitmap, sets the
 * caption from imageDescriptions at the holder's current imageIndex and makes the image visible. A
 * failed load logs the image URI and hides the image, and the start and cancel callbacks do
 * nothing.
 */
package app.ui.adapter;

import com.nostra13.universalimageloader.core.assist.FailReason;
import app.imageloader.listener.ImageLoadingListener;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

public class ThumbnailLoadListener implements ImageLoadingListener {

	public final PreviewCursorAdapter.PreviewViewHolder holder;

	public ThumbnailLoadListener(PreviewCursorAdapter previewCursorAdapter,
			PreviewCursorAdapter.PreviewViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onLoadingCancelled(String arg0, View arg1) {

	}

	@Override
	public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

		holder.imageView.setImageBitmap(arg2);
		// The caption uses the index held when loading finishes, which the next and previous
		// listeners may have changed meanwhile.
		holder.imageTitleView.setText(holder.imageDescriptions
				.get(holder.imageIndex));
		holder.imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		// The log line names the URI that failed, so a missing image can be traced to its path.
		Log.d("image_loader", "failed "+arg0);
		holder.imageView.setVisibility(View.GONE);
	}

	@Override
	public void onLoadingStarted(String arg0, View arg1) {
	}

}
