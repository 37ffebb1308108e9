/*
 * Builds the crop request in its constructor and launches CropImageActivity from either an
 * activity or a fragment. The destination Uri travels in the intent, so the caller reads the
 * cropped image from it after the result comes back.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.jallenor.android.journalism.imagecropper.CropImageActivity;

/**
 * Request to crop an image: the source image, and the Uri the crop screen writes the cropped image
 * to and returns in the result's MediaStore.EXTRA_OUTPUT. Callers may add "aspect_x" and
 * "aspect_y" (ints) to intent to fix the crop window's proportions.
 */
public class ImageCropper {
    /**
     * Request code that the fragment variant of start always uses; match it in onActivityResult.
     */
    public static final int REQUEST_CROP = 6709;

    public final Intent intent;

    public ImageCropper(Uri source, Uri destination) {
        // The target class is set only in start, because the constructor has no context.
        intent = new Intent();
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public void start(Activity activity, int requestCode) {
        // The activity variant lets the caller choose its own request code.
        intent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The result goes to the fragment's onActivityResult with request code 6709. */
    public void start(Context context, Fragment fragment) {
        intent.setClass(context, CropImageActivity.class);
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }
}
