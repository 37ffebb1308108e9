/*
 * Dialog click handler for an attachment chooser that acts on the label of the tapped option. It
 * starts a camera photo, a camera video or a gallery pick through the holder's fragment, or
 * dismisses the dialog on Cancel. Both camera paths first create an output file, store it on the
 * fragment and pass its file URI as the capture target. Request codes 2, 3 and 5 keep the three
 * results apart.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.chat.message2.ChatUtils;
import com.jallenor.android.journalism.adapters.GuruHeaderAdapter;

import java.io.IOException;

public class AttachmentDialogListener implements DialogInterface.OnClickListener {

    public final GuruMasterFragment.AttachmentHolder holder;
    public final CharSequence[] options;

    public AttachmentDialogListener(GuruMasterFragment.AttachmentHolder holder, CharSequence[] options) {
        this.holder = holder;
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The choice is made by comparing the label text at the tapped index, so the strings in
        // options must match these exactly; a label matching none of them does nothing.
        if (options[item].equals("Take Photo")) {

            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // If file creation throws, the camera is not launched.
                holder.fragment.cameraPhotoFile = ChatUtils.createImageFile();
            } catch (IOException ex) {
                return;
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(holder.fragment.cameraPhotoFile));
            holder.fragment.startActivityForResult(takePictureIntent, 2);

        }  else if (options[item].equals("Take Video")) {

            final Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            try {
                holder.fragment.cameraVideoFile = GuruHeaderAdapter.createVideoFile(2);
            } catch (Exception e) {
                return;
            }
            // A null file, like an exception, ends the handler without launching the camera.
            if (holder.fragment.cameraVideoFile == null) {
                return;
            }

            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(holder.fragment.cameraVideoFile));
            holder.fragment.startActivityForResult(takeVideoIntent, 3);

        } else if (options[item].equals("Choose from Gallery")) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Both MIME types are passed as extra MIME types on a wildcard type.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            // EXTRA_LOCAL_ONLY limits the pick to content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            holder.fragment.startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    5);

        } else if (options[item].equals("Cancel")) {
            dialog.dismiss();
        }
    }
}
