/*
 * Acts on the option picked in the profile image dialog by comparing its label text. "Take Photo"
 * calls openCamera on the ProfileImagePreview, "Choose from Gallery" opens a chooser for local
 * images with request code 2, and "Cancel" dismisses the dialog. Any other label does nothing, so
 * the options must use these exact strings.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.jallenor.android.journalism.ui.ProfileImagePreview;

public class ImagePickerDialogListener implements DialogInterface.OnClickListener {

    public final ProfileImagePreview preview;
    public final CharSequence[] options;

    public ImagePickerDialogListener(ProfileImagePreview preview, CharSequence[] options) {
        this.preview = preview;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        if (options[item].equals("Take Photo")) {
            preview.openCamera();
        } else if (options[item].equals("Choose from Gallery")) {
            Intent galleryPhotos = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryPhotos.setType("image/*");
            galleryPhotos.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            preview.startActivityForResult(Intent.createChooser(galleryPhotos, "Select a File to Upload"), 2);

        } else if (options[item].equals("Cancel")) {
            dialog.dismiss();
        }
    }
}
