/*
 * Steps a preview holder to its next media entry when clicked. It advances holder.imageIndex
 * cyclically through imagePaths. Paths containing "mp4" get a micro video thumbnail made on the
 * spot. Other paths load asynchronously through ImageLoader, and on success the bitmap and the
 * caption at the same index are shown. The index lives on the holder, so
 * PreviousMediaClickListener and ThumbnailLoadListener see the same position.
 */
package app.ui.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import app.imageloader.listener.ImageLoadingListener;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.View;

public class NextMediaClickListener implements View.OnClickListener {

	public final PreviewCursorAdapter.PreviewViewHolder holder;

	public NextMediaClickListener(PreviewCursorAdapter previewCursorAdapter,
			PreviewCursorAdapter.PreviewViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View arg0) {

		// Wraps to the start: with 3 paths, index 2 becomes 0. The list must not be empty, or the
		// modulo divides by zero.
		holder.imageIndex = (holder.imageIndex + 1) % holder.imagePaths.size();
		// Any path containing "mp4" anywhere is treated as video.
		if (holder.imagePaths.get(holder.imageIndex).contains("mp4")) {
			// The prefix is stripped because createVideoThumbnail takes a plain file path. This
			// branch leaves the caption text unchanged.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
					holder.imagePaths.get(holder.imageIndex)
							.replace("file://", ""), Thumbnails.MICRO_KIND);
			holder.imageView.setImageBitmap(bitmap);
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			final ImageLoader imageLoader = ImageLoader.getInstance();

			imageLoader.loadImage(holder.imagePaths.get(holder.imageIndex),
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							holder.imageView.setImageBitmap(arg2);
							// The caption index is read when loading completes, not when it
							// started.
							holder.imageTitleView
									.setText(holder.imageDescriptions
											.get(holder.imageIndex));
							holder.imageView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							// A failed load hides the image, and the caption is not updated.
							holder.imageView.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

					});
		}
	}

}
