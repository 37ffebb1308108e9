/*
 * Acts on a media dialog choice by comparing the chosen label with fixed strings. "Take Photo"
 * makes an image file through the adapter, records it as the fragment's cropTempFile and starts
 * the camera from GuruMasterFragment with request code 6. "Take Video" stores a new video file in
 * adapter.photoFile and starts capture from the adapter's Activity with code 3. The gallery choice
 * opens a picker with code 1, and "Cancel" dismisses the dialog.
 */
package app.ui.adapter;

import app.chat.ui.GuruMasterFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;

import java.io.File;
import java.io.IOException;

public class GuruPhotoDialogListener implements DialogInterface.OnClickListener {

	public final CharSequence[] options;
	public final GuruHeaderAdapter adapter;

	public GuruPhotoDialogListener(final GuruHeaderAdapter adapter, final CharSequence[] options) {
		this.adapter = adapter;
		this.options = options;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Labels must match these literals exactly; any other label falls through every branch and
		// does nothing.
		if (options[i].equals("Take Photo")) {
			final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			File f = null;
			try {
				f = adapter.createImageFile();
			} catch (IOException ioe) {
				// If the file cannot be created, no intent is started.
				return;
			}
			// The fragment is held weakly; once it is gone, the camera is not launched even though
			// the file exists.
			if(adapter.listener!=null && adapter.listener.get()!=null) {
				((GuruMasterFragment) adapter.listener.get()).cropTempFile = f;
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				((GuruMasterFragment) adapter.listener.get()).startActivityForResult(cameraIntent, 6);
			}
		}
		else if (options[i].equals("Take Video")) {
			final Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			try {
				adapter.photoFile = GuruHeaderAdapter.createVideoFile(2);
			}catch(Exception e) {
				return;
			}
			videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(adapter.photoFile));
			((Activity) adapter.context).startActivityForResult(videoIntent, 3);
		}
		else if (options[i].equals("Choose from Gallery")) {
			Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
			pickPhoto.setType("*/*");
			pickPhoto.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
			pickPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			((GuruMasterFragment) adapter.listener.get()).startActivityForResult(pickPhoto, 1);
		}
		else if (options[i].equals("Cancel")) {
			dialogInterface.dismiss();
		}
	}
}
