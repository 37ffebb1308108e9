/*
 * Shows one image full screen with pinch-zoom and drag and, for the user's own profile picture,
 * lets them replace it (camera or gallery, then a square crop) or remove it. onCreate picks the
 * source from the intent extras: a profile URL loaded directly, a remote URL cached into
 * ChatMessageProvider.mediaDir by DownloadImageTask, or a local URI given to loadImage, which
 * applies EXIF rotation and fits the bitmap with a matrix that onTouch then edits. Replacing runs
 * through onActivityResult's crop step into uploadProfileImage, and removal through
 * removeProfileImage; both start a ProfileImageUploadTask that is retained across configuration
 * changes and refreshes the picture on success. The profileImageChanged flag survives recreation
 * and is returned to the caller on exit.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.ChatUtils;
import app.chat.ui.DismissClickListener;
import app.chat.ui.ImagePickerDialogListener;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import app.http.PrefsCookieStore;
import app.image.ImageCropper;
import app.journalism.api.MediaUploader;
import app.journalism.util.JournalUtils;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.androidlib.RediffApplication;
import com.vanniktech.emoji.EmojiEditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.util.ByteArrayBuffer;

public class ProfileImagePreview extends AppCompatActivity implements View.OnTouchListener {

    public ImageView imageView, emoticonsButton;
    public ImageButton send;
    public EmojiEditText messageInput;

    public String imagePath, mimeType, uri, profileType, conversationTitle;
    public Toolbar toolbar;
    /**
     * Matrix currently applied to imageView; onTouch rebuilds it from savedMatrix on each move so
     * a gesture is measured from where it began.
     */
    public Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken at ACTION_DOWN and at a second-finger ACTION_POINTER_DOWN; every
     * move restarts from it.
     */
    public Matrix savedMatrix = new Matrix();
    /**
     * Gesture state used by onTouch: 0 means no gesture, 1 is a one-finger drag set on
     * ACTION_DOWN, 2 is a pinch set on ACTION_POINTER_DOWN when the fingers are more than 5 px
     * apart.
     */
    public int mode = 0;
    /**
     * Request code shared by openCamera and onActivityResult to recognise the camera capture
     * result.
     */
    private static final int CAMERA_REQUEST = 1;
    /**
     * start holds the first finger's position at ACTION_DOWN for drag offsets; mid holds the point
     * between two fingers that pinch scaling is centred on.
     */
    public PointF start = new PointF();
    public PointF mid = new PointF();
    /**
     * Finger distance at the start of a pinch; each move divides the new distance by it to get the
     * scale factor.
     */
    public float oldDist = 1f;
    /**
     * Stays 0 until the first drag or pinch move; while 0, onTouch refits the image to the view on
     * every event, and once set to 1 it is never reset here, so the user's zoom and pan are kept.
     */
    public Integer flag = 0;
    public ProgressDialog progressDialog;

    public File selectedFile;
    public File cameraFile;
    public Context context;
    /**
     * Progress text of the running upload task; written to instance state while the dialog is
     * visible so onCreate can show it again after recreation.
     */
    public String dialogMessage;
    /**
     * Running upload or remove task; handed back through onRetainCustomNonConfigurationInstance
     * and cleared in refreshProfileImage.
     */
    public ProfileImageUploadTask uploadTask;
    public String fileName;
    /**
     * Read from the "forceDownload" extra; when 1, loadImage shows the cached copy first, then
     * clears it and downloads the image again.
     */
    public int forceDownload = 0;
    /**
     * Set after a successful upload or removal; onBackPressed and the home action then return
     * RESULT_OK with this flag so the caller can reload the picture.
     */
    public boolean profileImageChanged = false;

    /**
     * A permission state of 1 launches the camera; 0 asks for the permission with request code 13,
     * whose grant calls this method again from onRequestPermissionsResult; any other value shows a
     * dialog pointing to the app settings. The target file is stored before launching so
     * onActivityResult knows where the photo was written.
     */
    public final void openCamera() {
        if (ChatUtils.checkPermissionState(context, Manifest.permission.CAMERA) == 1) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File imageFile = ChatUtils.createImageFile();
                Uri imageUri = Uri.fromFile(imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Kept in a field because the capture result intent is not read for the image; the
                // CAMERA_REQUEST branch of onActivityResult reads this file instead.
                setCameraFile(imageFile);
                startActivityForResult(intent, CAMERA_REQUEST);
            } catch (Exception e) {
                // Any failure creating the file or starting the camera is only logged, so no
                // capture screen appears and nothing else happens.
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "Touch", "showSetPhotoDialog " + e.getMessage());
            }
        } else if (ChatUtils.checkPermissionState(context, Manifest.permission.CAMERA) ==0) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},13);
        } else {
            ChatUtils.showSettingsDialog(context, "Kindly provide Camera Permission in the app settings on your device");
        }
    }

    /**
     * @return the selectedFile
     */
    public File getSelectedFile() {
        return selectedFile;
    }

    /**
     * @return the cameraFile
     */
    public File getCameraFile() {
        return cameraFile;
    }

    /**
     * Reloads the profile image after it was uploaded or removed
     */
    public final void refreshProfileImage() {
        // Asks for the "original" size of the picture belonging to the stored email, and loads it
        // without cache so the newly uploaded or removed image shows rather than a stale copy.
        String imageSize = "original";
        String profileIconUrl = JournalUtils.buildProfilePictureUrl(RediffApplication.appHelper.getString("email", ""), imageSize);
        if (context != null) {
            ChatUtils.loadImageWithGlideNoCache(context, imageView, profileIconUrl, R.drawable.ic_new_person, R.drawable.ic_new_person, 0);
        }
        // Marks the change for the result sent back on exit, and drops the finished task so it is
        // not retained on the next configuration change.
        profileImageChanged = true;
        uploadTask = null;
    }

    /**
     * Method to remove the image
     */
    public final void removeProfileImage() {
        // Builds the request for the profile-delete service call from cookies in PrefsCookieStore:
        // the value of the cookie named "Rsc" becomes session_id and "Rl" becomes login; if either
        // cookie is missing its value stays an empty string.
        Bundle bdle = new Bundle();
        String sessionId = "";
        String login = "";
        PrefsCookieStore cookieStore = PrefsCookieStore.getInstance();
        List<Cookie> cookies = cookieStore.getCookies();
        StringBuilder cookieString = new StringBuilder();
        for (Cookie cookie : cookies) {
            cookieString.append(cookie.getName()).append("=")
                    .append(cookie.getValue()).append(";");
            if ((cookie.getName()).equals("Rsc")) {
                sessionId = cookie.getValue();
            } else if ((cookie.getName()).equals("Rl")) {
                login = cookie.getValue();
            }
        }
        bdle.putString("login", login);
        bdle.putString("session_id", sessionId);

        // Mode 1 makes the task call the delete-profile-image sync instead of uploading; the
        // thread pool executor lets it run beside any other AsyncTask, such as a download.
        uploadTask = new ProfileImageUploadTask(context, 1);
        ((ProfileImageUploadTask) uploadTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bdle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code, leaving the current
        // picture unchanged.
        if (resultCode == RESULT_OK) {
            // Request code 2 is the gallery choice, whose image URI comes from the result intent;
            // the camera result instead uses the stored file after its orientation is corrected.
            if (requestCode == CAMERA_REQUEST || requestCode == 2) {
                // capture new or existing photo
                Uri outPutfileUri = null;
                try {
                    if (requestCode == CAMERA_REQUEST) {
                        File imageFile = (File) getCameraFile();
                        outPutfileUri = ChatUtils.correctImageOrientation(context, imageFile);
                    } else {
                        outPutfileUri = data.getData();
                    }
                } catch (Exception e) {
                    // If reading the source fails the URI stays null and is still passed to the
                    // crop step below.
                    AppUtils.logErrorTag(e, new StringBuilder().append("showPreview "), "Touch");
                }

                //--------------Code for Cropping Image--------//
                String cropImageName = ChatUtils.buildCroppedFileName(outPutfileUri);
                // Crop output goes to the cache directory, with a name derived from the source
                // URI, and the aspect_x/aspect_y extras of 1 ask for a square crop; the result
                // returns with request code 6709.
                Uri outputUri = Uri.fromFile(new File(context.getCacheDir(), cropImageName));
                ImageCropper imageCropper = new ImageCropper(outPutfileUri, outputUri);
                imageCropper.intent.putExtra("aspect_x", 1);
                imageCropper.intent.putExtra("aspect_y", 1);
                imageCropper.start(ProfileImagePreview.this, 6709);
            } else if (requestCode == 6709) {
                // True means the cropped file is too large; isFileWithinSize is checked against
                // 1048576 bytes, so for example a 900 KB crop is uploaded while a 1.5 MB crop
                // shows the size-restriction dialog.
                boolean imageFile = false;
                Uri uri = data.getParcelableExtra("output");
                String _selectedImageStaticCropImage = uri.getPath();
                Log.e("Touch", _selectedImageStaticCropImage);
                if (ChatUtils.isFileWithinSize(_selectedImageStaticCropImage, 1048576L)) {
                    imageFile = false;
                } else {
                    imageFile = true;
                }
                if (!imageFile) {
                    // Starts from the crop result's extras when present and adds the output URI
                    // under "file_url", which uploadProfileImage reads.
                    Bundle bundle = new Bundle();
                    if (data.getExtras() != null) {
                        bundle = data.getExtras();
                    }
                    bundle.putParcelable("file_url", (Uri) data.getParcelableExtra("output"));
                    uploadProfileImage(bundle);
                } else {
                    ChatUtils.showDialog(context, getString(R.string.img_file_size_restriction), false, "Ok", null, null, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a changed picture sets RESULT_OK; otherwise the caller gets the default Activity
        // result.
        if (profileImageChanged) {
            Intent data = new Intent();
            data.putExtra("HAS_PROFILE_IMAGE_CHANGED", profileImageChanged);
            setResult(Activity.RESULT_OK, data);
        }
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup the view
        context = this;
        setContentView(R.layout.send_image_chat_layout);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.image_preview_top_layout);
        relativeLayout.setVisibility(View.VISIBLE);
        imageView = (ImageView) findViewById(R.id.image_preview_chat);
        ImageButton imageButton = (ImageButton) findViewById(R.id.crop_image);
        emoticonsButton = (ImageView) findViewById(R.id.emoticons_button_preview);
        messageInput = (EmojiEditText) findViewById(R.id.message_input_preview);
        send = (ImageButton) findViewById(R.id.send_button_preview);
        final ImageView leftProfileImage = (ImageView) findViewById(R.id.imgv_profile_main);

        // Crop button is hidden because cropping here is done only after picking a new image in
        // onActivityResult.
        imageButton.setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();
        // "data" is the image URI or URL to show; "isProfile" being non-null switches to profile
        // mode, and "convTitle" is the toolbar title there, defaulting to "Profile Image".
        uri = bundle.getString("data");
        fileName = bundle.getString("fileName");
        forceDownload = bundle.getInt("forceDownload");
        profileType = bundle.getString("isProfile");
        conversationTitle = bundle.getString("convTitle", "Profile Image");
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // Toolbar background alpha 0 makes the bar transparent over the image; the up arrow is
        // tinted white to stay visible.
        toolbar.getBackground().setAlpha(0);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setTitleTextColor(Color.WHITE);
        // After recreation: reshow the progress dialog if one was visible when state was saved,
        // take back a running task and restore the changed flag.
        if (savedInstanceState != null) {
            dialogMessage = savedInstanceState.getString("DIALOG_MSG");
            if (dialogMessage != null && !"".equalsIgnoreCase(dialogMessage.trim())) {
                Log.e("Touch", "In onCreate show dialog");
                showProgress(true, dialogMessage);
            }
            final Object retainedTask = getLastCustomNonConfigurationInstance();
            if (retainedTask instanceof ProfileImageUploadTask) {
                uploadTask = (ProfileImageUploadTask) retainedTask;
                // The task's onPostExecute calls back through its own context field, so it must
                // point at this new activity rather than the destroyed one.
                uploadTask.context = this.context;
            }
            profileImageChanged = savedInstanceState.getBoolean("HAS_PROFILE_IMAGE_CHANGED", false);
        }
        // Profile mode hides the chat message controls and loads the URL with Glide, then returns
        // early, so the matrix setup and touch listener in loadImage are not used here.
        if (profileType != null) {
            emoticonsButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.GONE);
            send.setVisibility(View.GONE);
            getSupportActionBar().setTitle(conversationTitle);
            //Replace small image URL with Original Image Url
            if (uri.contains("100X100")) {
                // Swaps the "100X100" size segment for "original", e.g. ".../100X100/..." becomes
                // ".../original/...", to show the full-size picture.
                uri = uri.replace("100X100", "original");
            }
            ChatUtils.loadImageWithGlideNoCache(context, imageView, uri, R.drawable.ic_new_person, R.drawable.ic_new_person, 0);
            return;
        }
        // Remote images are cached in mediaDir under fileName; an existing cached file is reused
        // only when its canonical path is inside mediaDir, otherwise it is downloaded again. A
        // remote URI with no fileName loads nothing.
        if (uri.contains("http://") || uri.contains("https://")) {
            if (fileName != null) {

                File file = new File(ChatMessageProvider.mediaDir, fileName);
                if (!file.exists() || !isWithinMediaDir(file)) {
                    new DownloadImageTask(uri, fileName).execute();
                } else {
                    Log.d("onReceiveResult", "file exists");
                    loadImage("file://" + file.toString());
                }
            }
        } else {
            // A NullPointerException raised while loading a local URI is printed instead of ending
            // the activity, leaving the view with whatever it had.
            try {
                loadImage(uri);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (profileType != null && "selfProfileImage".equalsIgnoreCase(profileType)) {
            // The edit and remove actions appear only for a profileType of "selfProfileImage",
            // compared without case, so other people's pictures are view-only.
            getMenuInflater().inflate(R.menu.profile_image_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:

                // The picker listener receives the three item labels; the camera and gallery
                // choices come back through onActivityResult.
                final CharSequence[] items = new CharSequence[]{"Take Photo", "Choose from Gallery", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Set Profile Picture");
                builder.setItems(items, new ImagePickerDialogListener(this, items));
                builder.show();
                return true;
            case R.id.action_remove:
                // Pressing "Yes" runs DismissClickListener; the "NO" button has no listener and
                // just closes the dialog.
                DismissClickListener positiveClickListener = new DismissClickListener(this);
                boolean isCancalable = true;
                String posBtnName = "Yes";
                String neuBtnName = "NO";
                ChatUtils.showDialog(context, "Are you sure, that you want to remove profile image?", isCancalable, posBtnName, positiveClickListener, neuBtnName, null);
                return true;

            case android.R.id.home:
                // Mirrors onBackPressed so the up arrow also reports a changed picture.
                if (profileImageChanged) {
                    Intent data = new Intent();
                    data.putExtra("HAS_PROFILE_IMAGE_CHANGED", profileImageChanged);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 13 matches the request made in openCamera; on a grant the capture is retried, and a
        // denial or an empty result does nothing.
        if (requestCode == 13) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }

        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the running task keeps it alive across a rotation; onCreate picks it up with
        // getLastCustomNonConfigurationInstance.
        if (uploadTask != null) {
            return uploadTask;
        }
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The visible dialog is dismissed here, since it belongs to the window being destroyed,
        // and its message is saved so onCreate can show it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            outState.putString("DIALOG_MSG", dialogMessage);
            showProgress(false, "");
        }
        outState.putBoolean("HAS_PROFILE_IMAGE_CHANGED", profileImageChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles drag and pinch on the image view; src is the drawable's intrinsic size and dst
        // the view size, used to refit the image with ScaleToFit.CENTER.
        float values[] = new float[9];
        ImageView view = (ImageView) v;
        Integer imageViewWidth = view.getDrawable().getIntrinsicWidth();
        Integer imageViewHeight = view.getDrawable().getIntrinsicHeight();
        Integer screenWidth = view.getWidth();
        Integer screenHeight = view.getHeight();
        RectF src = new RectF(0, 0, imageViewWidth, imageViewHeight);
        RectF dst = new RectF(0, 0, screenWidth, screenHeight);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch snapshots the current matrix and start point, so a drag is measured
                // from here.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = 1;
                break;

            // Lifting any finger ends the gesture; the next ACTION_DOWN or second-finger press
            // starts a new one.
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:

                if (mode == 1) {
                    flag = 1;
                    // Restoring savedMatrix before translating by the total offset from start
                    // makes the drag absolute: with start x = 100, moves at 110 then 130 give
                    // translations of 10 and then 30, not 40.
                    matrix.set(savedMatrix);
                    savedMatrix.set(matrix);

                    matrix.getValues(values);
                    for (int i = 0; i < values.length; i++) {
                        Log.d("matrixvalues", i + " | " + String.valueOf(values[i]));
                    }

                    // Right and bottom edges of the scaled image; computed only for reasoning and
                    // not used below.
                    float xOffset = values[2] + (values[0] * imageViewWidth);
                    float yOffset = values[5] + (values[4] * imageViewHeight);
                    float translateValueX = (event.getX() - start.x);
                    float translateValueY = (event.getY() - start.y);
                    Log.d("translate", translateValueX + " | " + translateValueY);
                    matrix.postTranslate(translateValueX, translateValueY);

                } else if (mode == 2) {
                    flag = 1;
                    float newDist = spacing(event);
                    Log.d("Touch", "newDist=" + newDist);
                    // Pinches at 5 px spacing or less are ignored, which keeps the ratio away from
                    // tiny noisy distances.
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist);
                        savedMatrix.set(matrix);
                        matrix.getValues(values);

                        // Predicted displayed width after this pinch: current x-scale times
                        // intrinsic width times the ratio. With width 400, x-scale 2 and ratio 1.5
                        // it is 1200, which on a 1080 px view scales about the finger midpoint; a
                        // ratio of 0.5 gives 400, so the image is refit to the view instead. A
                        // ratio of exactly 1 also refits.
                        float x1 = values[0] * imageViewWidth * scale;
                        float y1 = values[4] * imageViewHeight * scale;
                        if (x1 >= screenWidth && scale > 1) {
                            matrix.postScale(scale, scale, mid.x, mid.y);
                        } else {
                            if (x1 >= screenWidth && scale < 1) {
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            } else {
                                matrix.setRectToRect(src, dst, ScaleToFit.CENTER);
                            }
                        }

                        Log.d("scale", String.valueOf(scale) + " | " + String.valueOf(x1) + " | " + String.valueOf(y1) + " | " +
                                values[0] + " | " + values[4] + " | " + values[2] + " | " + values[5] +
                                " | " + screenWidth + " | " + screenHeight + " | " + imageViewWidth
                                + " | " + imageViewHeight + " | 0 | 4");
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger more than 5 px from the first starts a pinch; the snapshot
                // and midpoint fix the scale centre for the whole gesture.
                oldDist = spacing(event);
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = 2;
                }
                break;
        }
        Log.d("flag", flag.toString());
        // Until the user has moved once, every event, including a plain tap, snaps the image back
        // to fit-centre.
        if (flag == 0) {
            matrix.setRectToRect(src, dst, ScaleToFit.CENTER);
        }
        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Straight-line distance between the first two pointers; fingers 3 px apart in x and 4 in y
     * give 5. Callers must ensure two pointers are down.
     */
    public final float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Stores the average of the first two pointers, e.g. (100, 200) and (300, 400) give (200,
     * 300), as the pinch scale centre.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }


    public void setCameraFile(File cameraFile) {
        this.cameraFile = cameraFile;
    }


    /**
     * Resolves the URI to a file path (copying remote content into mediaDir when needed), works
     * out its mime type, decodes the bitmap with EXIF rotation, fits it to the screen and wires
     * touch and send handling; called from onCreate and after each download.
     */
    public void loadImage(String uri) {
        // load the image into our view
        if (uri != null && !uri.isEmpty()) {
            Uri data = Uri.parse(uri);
            imagePath = resolveImagePath(this, data);
            mimeType = getContentResolver().getType(data);

            String dataUri = String.valueOf(data);

            // In some cases getContentResolver().getType() does not get mime type!
            // So, let's check string to see if it is a local file, and try to get mime type ourselves
            if (dataUri.indexOf("file://") >= 0) {
                if (mimeType == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(dataUri);
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
            }

            if (mimeType == null || "".equalsIgnoreCase(mimeType.trim())) {
                // ok, resolve "image/*" as default
                mimeType = "image/*";
            }

            File file = new File(imagePath);
            //Decodes the actual image from path
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            Log.d("uploadimage", uri + " | " + data + " | " + imagePath + " | " + dataUri + " | " + file);
            ExifInterface exif;
            try {
                //Get the image orientation
                exif = new ExifInterface(file.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                int rotate = 0;
                // Orientation 1 is the normal default and also the value when the tag is absent;
                // only the three rotation values set an angle, and the image is then re-decoded at
                // reduced size and rotated by it.
                if (orientation > 1) {
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        default:
                            break;
                    }

                    if (rotate != 0) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int displayHeight = dm.heightPixels;
                        int displayWidth = dm.widthPixels;
                        Bitmap bmpForStatus = decodeSampledBitmap(file, 600, 400);
                        Log.d("bmpStatus", displayWidth + " | " + displayHeight);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        if (bmpForStatus != null) {
                            bmp = Bitmap.createBitmap(bmpForStatus, 0, 0, bmpForStatus.getWidth(), bmpForStatus.getHeight(), matrix, true);
                        }
                    }

                } else {
                    Log.d("decodeFile", "exists: " + file.exists());
                    Bitmap bmpForStatus = decodeSampledBitmap(file, 600, 400);
                    Log.d("decodeFile", "bmp: " + bmpForStatus);
                    Matrix matrix = new Matrix();
                    if (bmpForStatus != null) {
                        bmp = Bitmap.createBitmap(bmpForStatus, 0, 0, bmpForStatus.getWidth(), bmpForStatus.getHeight(), matrix, true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Unable to fetch image, Please try again.", Toast.LENGTH_SHORT).show();
                        file.delete();
                    }
                }
                // Reset the flag and download the image again
                if (forceDownload == 1) {
                    // The flag is cleared before downloading so the loadImage call made after the
                    // download does not trigger yet another download.
                    forceDownload = 0;
                    new DownloadImageTask(this.uri, fileName).execute();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            imageView.setImageBitmap(bmp);
        } else {
            Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perm_identity_black_48dp);
            imageView.setImageBitmap(imageBitmap);
        }
        // DisplayMetrics read metrics of application window from display instance.
        int widthPixels = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // Target area for the initial fit: full display width and the display height less 162 px.
        int heightPixels = getApplicationContext().getResources().getDisplayMetrics().heightPixels - 162;
        Log.d("width", widthPixels + " | " + heightPixels + " | " + toolbar.getHeight());

        // MATRIX scale type lets setImageMatrix control placement; the fit-centre matrix here is
        // the same one onTouch then edits.
        imageView.setScaleType(ScaleType.MATRIX);
        int imageViewWidth = imageView.getDrawable().getIntrinsicWidth();
        int imageViewHeight = imageView.getDrawable().getIntrinsicHeight();
        imageView.setMinimumHeight(widthPixels);
        imageView.setMinimumWidth(heightPixels);
        //----------------MATRIX APPLICATION START-----------------------//
        RectF src = new RectF(0, 0, imageViewWidth, imageViewHeight);
        RectF dst = new RectF(0, 0, widthPixels, heightPixels);
        matrix.setRectToRect(src, dst, ScaleToFit.CENTER);
        Log.d("matrix", matrix + " | " + src + " | " + dst + " | " + imageViewWidth + " | " + imageViewHeight + " | " + widthPixels + " | " + heightPixels);
        imageView.setImageMatrix(matrix);
        // Gestures work only after an image has been loaded here.
        imageView.setOnTouchListener(this);
        //----------------MATRIX APPLICATION END-------------------------//
        // set send button click listener. (click means confirm and send the image)
        if (fileName != null) {
            emoticonsButton.setVisibility(View.GONE);
            messageInput.setVisibility(View.GONE);
            send.setVisibility(View.GONE);
        }

        send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming returns the typed caption together with the resolved local path and
                // mime type to the caller with RESULT_OK.
                String message = messageInput.getText().toString().trim();
                //send back the original uri
                Intent data = new Intent();
                data.putExtra("message", message);
                data.putExtra("imagePath", imagePath);
                data.putExtra("mimeType", mimeType);

                setResult(RESULT_OK, data);
                finish();
            }
        });

    }

    /**
     * true shows a non-cancelable indeterminate dialog, reusing an existing one, with "Please wait
     * " before the message (e.g. "Please wait while updating..."), or a default text when the
     * message is empty; false dismisses it and drops the instance so the next show builds a new
     * one on the current context.
     */
    public final void showProgress(boolean newFrame, String message) {
        if (newFrame) {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
            }
            if (message != null && !message.equalsIgnoreCase("")) {
                progressDialog.setMessage("Please wait " + message);
            } else {
                progressDialog.setMessage("Please wait while loading...");
            }
            progressDialog.show();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Downloads url into mediaDir under fileName on a background thread and hands the file to
     * loadImage, or closes the activity with an error result.
     */
    public class DownloadImageTask extends AsyncTask<Void, Void, File> {

        public String url;
        public String fileName;

        public DownloadImageTask(String url, String fileName) {
            super();
            this.url = url;
            this.fileName = fileName;
        }

        /**
         * Downloads the image from URL
         */
        @Override
        public File doInBackground(Void... params) {
            int count;
            String contentLengthStr = null;
            File file = null;

            try {
                // "&download=1" is appended directly, so url is expected to already carry a query
                // string.
                URL imageUrl = new URL(url + "&download=1");
                HttpURLConnection httpConnection = (HttpURLConnection) imageUrl.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                int fileLength = httpConnection.getContentLength();
                contentLengthStr = httpConnection.getHeaderField("Transfer-Encoding");
                InputStream input = new BufferedInputStream(httpConnection.getInputStream(), 1024);
                if (!ChatMessageProvider.mediaDir.isDirectory()) {
                    ChatMessageProvider.mediaDir.mkdirs();
                }
                // Output stream to write file
                file = new File(ChatMessageProvider.mediaDir, fileName);
                // A fileName whose canonical path leaves mediaDir (for example "../x.jpg") aborts
                // the download; the IOException is caught below and the task returns null.
                if (!isWithinMediaDir(file)) {
                    input.close();
                    httpConnection.disconnect();
                    throw new IOException("Invalid file name: " + fileName);
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                // An existing file is overwritten from the start, so a forced redownload replaces
                // the old cached copy.
                OutputStream output = new FileOutputStream(file);
                byte data[] = new byte[1024];
                int total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    Log.d("onReceiveResult", "progress: " + String.valueOf(total * 100 / fileLength) + " | total: " + String.valueOf(total) + " | fileLength: " + String.valueOf(fileLength) + " | current: " + String.valueOf(count) + " | contentLengthStr: " + contentLengthStr);
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
                httpConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure returns null, which onPostExecute turns into a cancelled result.
                file = null;
            }
            return file;
        }

        @Override
        public void onPostExecute(File file) {
            if (file != null) {

                loadImage("file://" + file.toString());
            } else {
                // The caller receives RESULT_CANCELED with an "ErrorString" extra and this screen
                // closes.
                ProfileImagePreview.this.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("ErrorString", "Failed to download image"));
                finish();
            }
        }

    }

    /**
     * Reads only the image bounds first, then doubles inSampleSize while half the size still meets
     * both limits. For 4000x3000 with 600x400: 1 becomes 2 (2000x1500), then 4 (1000x750); 500 is
     * below 600, so it decodes at about 1000x750. Returns null when the file cannot be opened.
     */
    public Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, options);

            //Calculate inSampleSize
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize / 2 >= reqWidth
                    && options.outHeight / options.inSampleSize / 2 >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(new FileInputStream(file), null, options);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Gets a path from ChatUtils.resolveFilePath; when that path contains "http", the content is
     * read in full from the resolver and saved in mediaDir under the URL's last path segment, e.g.
     * ".../photos/abc.jpg" becomes mediaDir/abc.jpg, and that local path is returned. On any
     * failure the unchanged resolved path is returned.
     */
    public String resolveImagePath(Context context, Uri uri) {
        String resolvedPath;
        FileOutputStream fileOutputStream;
        String filename;
        ByteArrayBuffer arrayBuffer;
        int read;
        File file;
        BufferedInputStream bufferedIns;
        InputStream inputStream;
        resolvedPath = ChatUtils.resolveFilePath(context, uri);
        if (resolvedPath.indexOf("http") >= 0) {
            try {
                inputStream = getContentResolver().openInputStream(uri);
                URI downloadUri = new URI(resolvedPath);
                String paths[] = downloadUri.getPath().split("/");
                filename = paths[paths.length - 1];
                bufferedIns = new BufferedInputStream(inputStream);
                arrayBuffer = new ByteArrayBuffer(50);
                while ((read = bufferedIns.read()) != -1) {
                    arrayBuffer.append((byte) read);
                }

                if (!ChatMessageProvider.mediaDir.isDirectory()) {
                    ChatMessageProvider.mediaDir.mkdirs();
                }
                file = new File(ChatMessageProvider.mediaDir, filename);
                // A segment that resolves outside mediaDir stops the save before anything is
                // written, and the resolved path is returned as it was.
                if (!isWithinMediaDir(file)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(arrayBuffer.toByteArray());
                fileOutputStream.close();
                resolvedPath = ChatMessageProvider.mediaDir + "/" + filename;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resolvedPath;
    }

    /**
     * Compares canonical paths so "..", "." and symlinks are resolved first; the trailing
     * separator means mediaDir itself and sibling folders such as "media2" beside "media" do not
     * match. Any I/O error counts as outside.
     */
    private static boolean isWithinMediaDir(File file) {
        try {
            String base = ChatMessageProvider.mediaDir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs on the crop result bundle: the cropped file becomes selectedFile, which the task
     * uploads, and "file_url" is replaced by its path string.
     */
    public void uploadProfileImage(Bundle bundle) {
        Uri fileUri = bundle.getParcelable("file_url");
        setSelectedFile(new File(ChatUtils.resolveFilePath(context, fileUri)));

        // Random name from profilepic0.jpg to profilepic100.jpg, e.g. Math.random() = 0.427 rounds
        // 42.7 to 43, giving profilepic43.jpg; it is sent as both file name and title.
        final String filename = "profilepic" + Math.round(Math.random() * 100.00) + ".jpg";
        bundle.putString("file_url", fileUri.getPath());
        bundle.putString("file_name", filename);

        bundle.putString("compose_key", "1");
        bundle.putString("title", filename);

        // Mode 2 uploads; the task reads selectedFile, so setSelectedFile above must run first.
        uploadTask = new ProfileImageUploadTask(context, 2);
        ((ProfileImageUploadTask) uploadTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bundle);
    }

    /**
     * Runs either the profile photo upload or the delete-profile-image call off the main thread,
     * showing the outer activity's progress dialog and calling back to the activity held in
     * context.
     */
    public class ProfileImageUploadTask extends AsyncTask<Bundle, Void, ServerResponse> {

        /**
         * Replaced in onCreate after recreation so that onPostExecute reaches the live activity.
         */
        public Context context;
        public int mode; // 1 for remove profile image, otherwise upload

        public ProfileImageUploadTask(final Context context, final int mode) {
            this.context = context;
            this.mode = mode;
        }


        /**
         * Uploads the file through MediaUploader and returns the id it gives back; any exception
         * is logged and null is returned.
         */
        public final String uploadPhoto(Context context, File file, String fileName, String composeKey, String title) {
            String photoId = null;
            MediaUploader mediaUploader = new MediaUploader(context);
            try {
                ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "ProfileImagePreview", "uploading photo");
                photoId = mediaUploader.uploadProfilePhoto(file, fileName);
            } catch (Exception e) {
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ProfileImagePreview", "uploading photo error " + e.getLocalizedMessage());
            }
            return photoId;
        }

        @Override
        public ServerResponse doInBackground(Bundle... params) {
            try {
                if (params[0] == null) {
                    return null;
                }

                // An upload always returns success=true with the uploader's id as both
                // statusMessage and resMessage; onPostExecute refreshes only if that text is
                // "success". It also overwrites the activity's conversationTitle with the upload's
                // title.
                if (mode != 1) {
                    String composeKey = params[0].getString("compose_key");
                    String filename = params[0].getString("file_name");
                    conversationTitle = params[0].getString("title");
                    File file = getSelectedFile();
                    final String photoId = uploadPhoto(ProfileImagePreview.this.context, file, filename, composeKey, conversationTitle);
                    final ServerResponse response = new ServerResponse();
                    response.success = true;
                    response.statusMessage = photoId;
                    response.resMessage = photoId;
                    return response;
                } else {
                    // Removal runs a DELETE_PROFILE_IMAGE session on the service with the login
                    // and session_id bundle from removeProfileImage.
                    return (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.DELETE_PROFILE_IMAGE.ordinal(), params[0], true);
                }
            } catch (Exception ex) {
                // Any exception, including the service call, gives a null result, reported by
                // onPostExecute as the mode's error message.
                AppUtils.logErrorTag(ex, new StringBuilder().append("ProfileImageEditTask-doInBkg: "), "Touch");
            }
            return null;
        }


        @Override
        public void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // Only a successful response whose statusMessage is "success" clears Glide's cache and
            // reloads the picture; "failure" logs the server message, and other outcomes just log
            // the error text. The dialog is closed in every case.
            final String errorMsg = mode == 1 ? "Unable to remove photo" : "Unable to update photo";
            if (result != null && result.success) {
                if ("success".equalsIgnoreCase(result.statusMessage)) {
                    ChatUtils.clearGlideCache(context.getApplicationContext());
                    ((ProfileImagePreview) this.context).refreshProfileImage();
                } else if ("failure".equalsIgnoreCase(result.statusMessage)) {
                    Log.e("Touch", new StringBuilder().append(errorMsg).append(" due to ").append(result.resMessage).toString());
                } else if ("".equalsIgnoreCase(result.statusMessage)) {
                    Log.e("Touch", errorMsg);
                }
            } else {
                Log.e("Touch", errorMsg);
            }
            ((ProfileImagePreview) this.context).showProgress(false, "");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Sets the outer dialogMessage, not a task field, so onSaveInstanceState can store it
            // and the dialog can be shown again after a rotation.
            if (mode == 1) {
                dialogMessage = "while removing profile image...";
            } else {
                dialogMessage = "while updating...";
            }
            showProgress(true, dialogMessage);
        }

    }


}
