/*
 * Dialog button handler that dismisses the dialog and then calls removeProfileImage on the preview
 * passed to the constructor, whichever button was pressed.
 */
package app.chat.ui;

import android.content.DialogInterface;

import com.jallenor.android.journalism.ui.ProfileImagePreview;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final ProfileImagePreview preview;

    public DismissClickListener(ProfileImagePreview preview) {
        this.preview = preview;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        preview.removeProfileImage();
    }
}
