/*
 * Reads everything it needs from the fragment's arguments through getFilePath. onCreateView loads
 * the image with Glide and wires the cancel, send and delete listeners. Send converts the source
 * to a file path on a background thread, then finishes the host activity on the UI thread. Every
 * button ends by setting the activity result and finishing, so the fragment never stays open after
 * an action. None of the listeners does anything once the fragment is detached, because
 * getActivity then returns null.
 */
package app.core.base.chat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.journalism.util.JournalUtils;

import com.bumptech.glide.Glide;
import com.jallenor.android.enterprisechat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Image page of the snap editor: shows the image of the argument "file_path" (a path or a
 * content:// or file:// Uri) with a caption field. Send returns RESULT_OK with action "SHOW_CAM",
 * "image_uri" (a file path; a picked image is first copied into the app's images folder) and
 * "caption". Cancel returns RESULT_CANCELED. With the argument "delete" a delete button shows:
 * the image is dropped (an in-app capture also from disk) and RESULT_CANCELED returned. With
 * "preview" only the image shows.
 */
@SuppressLint("ValidFragment")
public class SnapImageFragment extends Fragment {
    private static final String TAG = "SnapImageFragment";

    public View deleteButton;
    public EditText captionInput;

    /**
     * Leaves any file untouched; only the result and the finish differ from delete.
     */
    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        }
    };

    public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            String path = getFilePath();
            // Sources containing "://" are Uris and are never deleted; only plain paths are
            // considered.
            if (path != null && !path.contains("://")) {
                File file = new File(path);
                File imagesDir = new File(JournalUtils.getImagesDir(activity));
                // Only files lying directly in the images folder are removed, so an image from any
                // other directory just closes the screen.
                if (imagesDir.equals(file.getParentFile())) {
                    file.delete();
                }
            }
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    };

    public final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            final String source = getFilePath();
            if (activity == null || source == null) {
                return;
            }
            // Disabling the button keeps a second tap from starting another copy while the first
            // is still running.
            v.setEnabled(false);
            // The caption is read here on the UI thread, before the worker starts, because views
            // are touched only from that thread.
            final String caption = captionInput.getText().toString();
            // Copying a content Uri is blocking I/O, so it runs on its own thread and hands the
            // outcome back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String path = toLocalPath(activity, source);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null path means the copy or open failed. The screen still closes,
                            // but with RESULT_CANCELED after a toast.
                            if (path == null) {
                                Toast.makeText(activity, R.string.general_error, Toast.LENGTH_SHORT).show();
                                activity.setResult(Activity.RESULT_CANCELED);
                            } else {
                                Intent result = new Intent();
                                result.setAction("SHOW_CAM");
                                result.putExtra("image_uri", path);
                                result.putExtra("caption", caption);
                                activity.setResult(Activity.RESULT_OK, result);
                            }
                            activity.finish();
                        }
                    });
                }
            }, "snap-image-send").start();
        }
    };

    public SnapImageFragment() {
    }

    /**
     * The context is not used; the image path still has to come from setArguments.
     */
    public SnapImageFragment(Context context) {
    }

    public String getFilePath() {
        Bundle args = getArguments();
        return args != null ? args.getString("file_path") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.snap_edit_img, container, false);
        // An empty bundle stands in for missing arguments, so both flags below read false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ImageView image = view.findViewById(R.id.snap_img);
        String path = getFilePath();
        if (path != null) {
            Glide.with(this).load(path).into(image);
        }
        captionInput = view.findViewById(R.id.snap_image_text);
        view.findViewById(R.id.cancel_image).setOnClickListener(cancelClickListener);
        view.findViewById(R.id.send_image_button).setOnClickListener(sendClickListener);
        deleteButton = view.findViewById(R.id.delete_image);
        deleteButton.setOnClickListener(deleteClickListener);
        // The preview flag wins: with both flags set, the delete flag is never checked.
        if (args.getBoolean("preview")) {
            view.findViewById(R.id.bottom_panel_image).setVisibility(View.GONE);
        } else if (args.getBoolean("delete")) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /** A file path for the source: itself, the path of a file:// Uri, or a copy of a content:// one. */
    private static String toLocalPath(Context context, String source) {
        // Without "://" the source is already a plain file path and is returned unchanged.
        if (!source.contains("://")) {
            return source;
        }
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(JournalUtils.getImagesDir(context));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        // The name is IMG_ followed by the current time in milliseconds, placed in the same images
        // folder that delete checks.
        File copy = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // A null stream makes the method return null, so send shows the error toast.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "can't copy " + source, e);
            copy.delete();
            return null;
        }
    }
}
