/*
 * Finishes a camera screen once the media scanner has indexed a captured file: it builds a
 * SHOW_CAM result intent carrying the host fragment's caption text and the absolute path of the
 * file given to the constructor, and returns it as RESULT_OK. The path and uri passed to the
 * callback go unused.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class CameraScanListener implements MediaScannerConnection.OnScanCompletedListener {

    public final CameraFragment host;
    public CameraScanListener(CameraFragment context, File file) {
        host = context;
        this.file=file;
    }
    public final File file;
    @Override
    public void onScanCompleted(final String path, final Uri uri) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("SHOW_CAM");
        returnIntent.putExtra("caption", host.captionView.getText().toString());
        returnIntent.putExtra("image_uri", file.getAbsolutePath());
        // The fragment may be detached by the time the scan completes; then no result is set.
        Activity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_OK,returnIntent);
        activity.finish();
    }
}
