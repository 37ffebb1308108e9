/*
 * Hosts a single image or video editing fragment. The "media_type" extra chooses which one, and
 * image is the default when the extra is absent. For an image shared through ACTION_SEND, it
 * resolves the shared URI to a file path and passes the path on only if it lies outside the app's
 * data directory. Other launches pass the "file_path" extra straight through. The back button is
 * routed to the fragment's own delete, cancel or back click listeners, and super.onBackPressed is
 * never called.
 */
package com.jallenor.android.journalism.ui;

import app.core.base.chat.ui.SnapImageFragment;
import app.chat.ui.SnapVideoFragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;

import com.jallenor.android.enterprisechat.R;

import java.io.File;
import java.io.IOException;

public  class EditorActivity extends FragmentActivity {

    public boolean previewOnly;

    @Override
    public void onBackPressed() {

        // finish() does not return from this method, so the fragment handling below still runs for
        // preview screens.
        if(previewOnly){
            finish();
        }

        if(getIntent().getBooleanExtra("media_type",true))  {
        // The cast assumes the fragment in the container matches the "media_type" extra, which
        // onCreate uses to choose the fragment type.
        final SnapImageFragment imageViewFragment = (SnapImageFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(imageViewFragment!=null) {
            if (imageViewFragment.isResumed()) {
                // Order matters: a screen opened with "delete" runs the delete action even if it
                // is not a preview, and preview screens without delete trigger no listener here.
                if (imageViewFragment.getArguments().getBoolean("delete")) {
                    imageViewFragment.deleteClickListener.onClick(imageViewFragment.deleteButton);
                } else if (!imageViewFragment.getArguments().getBoolean("preview")) {
                    imageViewFragment.cancelClickListener.onClick(imageViewFragment.getActivity().findViewById(R.id.cancel_image));
                }
            }
        }
        }else{
            final SnapVideoFragment videoViewFragment = (SnapVideoFragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if(videoViewFragment!=null){
                // For video, only a resumed, non-preview fragment gets the back action. Otherwise
                // the press does nothing unless previewOnly finished the activity above.
                if(videoViewFragment.isResumed()&& !videoViewFragment.getArguments().getBoolean("preview")){

                    videoViewFragment.backClickListener.onClick(videoViewFragment.getActivity().findViewById(R.id.back_button_video));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            // Create the image or video fragment and add it to 'fragment_container'
            Fragment p = null;
            Bundle args = new Bundle();
            Intent intent = getIntent();
            String action = intent.getAction();
            previewOnly = intent.getBooleanExtra("preview",false);

            String type = intent.getType();

            if(action != null && action.equals(Intent.ACTION_SEND)){
                // ACTION_SEND intents must carry a MIME type, because type is dereferenced here
                // without a null check.
                if(type.startsWith("image/")){
                    Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if(imageUri!= null){
                        String filePath;
                        // A file URI already holds the path. Other URIs are looked up in
                        // MediaStore's DATA column on the calling thread, and the first row is
                        // read.
                        if(imageUri.getScheme().equals("file")){
                            filePath = imageUri.getPath();

                        }else{
                            String[] proj = { MediaStore.Images.Media.DATA };
                            CursorLoader loader = new CursorLoader(this, imageUri, proj, null, null, null);
                            Cursor cursor = loader.loadInBackground();
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            filePath = cursor.getString(column_index);
                        }
                        // Shared paths inside the app's own data directory are not passed on, so
                        // the fragment then receives no file_path or source.
                        if (!isInsideAppData(filePath)) {
                            args.putString("file_path",filePath);
                            args.putString("source","source_gallery");
                        }
                    }
                }
            }else {


                // This branch requires the intent to have extras, because toString() is called on
                // them.
                Log.d("gallery",getIntent().getExtras().toString());

                Log.d("gallery",getIntent().getStringExtra("file_path")+"");
                args.putString("file_path", getIntent().getStringExtra("file_path"));

            }

            args.putBoolean("preview",previewOnly);
            args.putBoolean("delete",intent.getBooleanExtra("delete", false));

            if(getIntent().getBooleanExtra("media_type",true)) {
                p = new SnapImageFragment(this);
                args.putBoolean("media_type",true);
            }else{
                p = new SnapVideoFragment(this);
                args.putBoolean("media_type",false);
            }
            p.setArguments(args);

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, p).commit();
        }
    }

    /**
     * Both paths are canonicalised before comparing, so ".." segments and symlinks resolve first.
     * The appended separator makes "/d/app/x" match a data dir of "/d/app" while "/d/apple" does
     * not. A null path counts as outside, and a failed resolution counts as inside, so the path is
     * then not passed on.
     */
    private boolean isInsideAppData(String path) {
        if (path == null) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Both branches cancel and finish, so the "return_to_cam" extra does not change
                // what the Up button does.
                if (  getIntent()!=null && getIntent().getBooleanExtra("return_to_cam",false)){
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
