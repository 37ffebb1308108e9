/*
 * Shows one chat attachment full screen: a local image or video picked for sending, or a remote
 * one that is first downloaded into ChatMessageProvider.mediaDir. onCreate reads the intent
 * extras, sets up the toolbar and caption, then sends the URI to showImage or playVideo, either
 * directly or through DownloadImageTask, whose onPostExecute calls the same two methods. showImage
 * fits the bitmap with imageMatrix and installs onTouch, which pans and pinch-zooms by editing
 * imageMatrix against savedMatrix. In preview mode the menu can star or forward the message, and
 * finishWithResult reports the action code in previewResult to the caller. In send mode the send
 * button returns the caption text, file path and MIME type.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.ChatUtils;
import app.helpers.AppUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;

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

import org.apache.http.util.ByteArrayBuffer;

public class ChatUploadImagePreview extends AppCompatActivity implements View.OnTouchListener {

    public ImageView imageView;
    public VideoView videoView;
    public FrameLayout frameLayout;
    public MediaController mediaController;
    /**
     * When non-null, this names the cached copy under mediaDir for remote media, and showImage
     * then hides the caption input and send button.
     */
    public String fileName;
    public Toolbar toolbar;
    public String mimeType;


    /**
     * Local filesystem path that resolveFilePath derives from the shown URI; it is both the file
     * decoded for display and the "imagePath" extra returned on send.
     */
    public String imagePath;

    public String dataUri;
    /**
     * Media kind from the "fileType" extra: 4 routes to showImage, 5 to playVideo, and any other
     * value shows nothing.
     */
    public int fileType = 4;

    public boolean isPreview = false;

    public EmojiTextView captionView;
    public Message previewMessage;
    public boolean showStar = false;
    public boolean showForward = false;
    /**
     * Action code returned by finishWithResult: 0 nothing, 1 star state changed, 2 forward
     * requested, 3 forward after a star change.
     */
    public int previewResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_image_chat_layout);

        Bundle bundle = getIntent().getExtras();

        dataUri = bundle.getString("data");
        fileName = bundle.getString("fileName");
        // A value of 1 makes showImage start one re-download of dataUri after the first display.
        // showImage resets it to 0 first, so the image shown again by the finished download does
        // not trigger another fetch.
        forceDownload = bundle.getInt("forceDownload");
        fileType = bundle.getInt("fileType",4);

        isPreview = bundle.getBoolean("is_preview",false);
        if(isPreview) {
            // The caller's simple class name decides the menu: ChatFragment allows star and
            // forward, starredFragment only star, and any other caller shows neither.
            String cls = bundle.getString("preview_calling_class","");
            callingClass = cls;
            if(cls.equalsIgnoreCase(ChatFragment.class.getSimpleName())) {
                showStar = true;
                showForward = true;
            } else if(cls.equalsIgnoreCase(starredFragment.class.getSimpleName())) {
                showStar = true;
                showForward = false;
            }
            previewMessage = bundle.getParcelable("preview_message");
            sentTime = bundle.getString("preview_sent_time","");
            convId = bundle.getString("preview_conv_id","");
        }
        toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);     // Setting toolbar as the ActionBar with setSupportActionBar() call
        // Alpha 0 makes the toolbar background transparent so the media shows behind it.
        toolbar.getBackground().setAlpha(0);

        // The back arrow is tinted white to stay visible over the media.
        Drawable d = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        d.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(d);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The title is "YOU" when the message status is 1, otherwise the thread id; the subtitle
        // is the sent time from the extras.
        if(isPreview && previewMessage != null && previewMessage.getThreadId() != null) {
            String subtitle = previewMessage.getThreadId();
            String title = "";
            if (previewMessage.getStatus() != 1) {
                if(subtitle == null) {
                    if (previewMessage.getDisplayName() != null) {
                        title = previewMessage.getDisplayName();
                    }
                } else {
                    title = subtitle;
                }
            } else {
                title = "YOU";
            }
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(sentTime);
        } else {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");
        }
        toolbar.setTitleTextColor(0xFFFFFFFF);      // Setting toolbar title text color

        final RelativeLayout previewTopLayout = (RelativeLayout) findViewById(R.id.image_preview_top_layout);
        final LinearLayout textLayout = (LinearLayout) findViewById(R.id.text_layout_chat_preview);

        imageView = (ImageView) findViewById(R.id.image_preview_chat);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        videoView = (VideoView) findViewById(R.id.vidview_video_preview);
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setOnPreparedListener(mediaPlayer -> fitVideoToView(mediaPlayer));

        final ImageButton cropImageBtn = (ImageButton) findViewById(R.id.crop_image);
        cropImageBtn.setVisibility(View.GONE);

        previewTopLayout.setVisibility(View.VISIBLE);

        if(isPreview) {
            textLayout.setVisibility(View.GONE);
            captionView = (EmojiTextView) findViewById(R.id.emojiconTV_caption_msg);
            Spanned summary = new SpannedString("");
            // The message id string serves as the caption. If it holds an anchor tag it is parsed
            // as HTML so links render; otherwise it is shown as plain text, and a null or blank id
            // gives an empty caption.
            String trans = previewMessage.getMessageId();
            if(trans == null || "".equalsIgnoreCase(trans.trim())) {
                summary = new SpannedString("");
            } else if(trans.contains("<a")) {
                summary = Html.fromHtml(trans);
            } else {
                summary = new SpannedString(trans);
            }
            captionView.setText(summary);
            captionView.setVisibility(View.VISIBLE);
        }

        // A remote URL is served from the media directory when a file of that name already exists
        // there, and is downloaded otherwise. With no fileName, nothing is shown.
        if(dataUri.contains("https://") || dataUri.contains("http://")) {
            if(fileName != null) {
                File media = new File(ChatMessageProvider.mediaDir,fileName);
                // isInMediaDir rejects names such as "../x" that resolve outside the directory.
                // Such names go to the download task, which fails the same check and cancels the
                // activity.
                if(!media.exists() || !isInMediaDir(media)) {
                    new DownloadImageTask(dataUri, fileName).execute();
                } else {
                    Log.d("onReceiveResult","file exists");
                    showImage("file://" + media.toString());
                }
            }
        } else
            try {
                // A local URI is shown directly. A NullPointerException during display is only
                // logged, so the activity stays open.
                if(fileType == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    showImage(dataUri);
                } else if(fileType == 5) {
                    playVideo(dataUri);
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }

    }

    /**
     * Hides the image view and plays the URI with the shared media controller; fitVideoToView
     * resizes the view once the player is prepared. A null or empty URI leaves an empty video
     * view.
     */
    public final void playVideo(String dataUri) {
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        if(dataUri != null && !dataUri.isEmpty()) {
            Uri uri = Uri.parse(dataUri);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.start();
        }

    }

    /**
     * Decodes and orients the bitmap, fits it into the screen area with imageMatrix, and enables
     * touch gestures. It also wires the send button, so sending only works after it has run.
     */
    public void showImage(String dataUri) {
        Bitmap bmp = null;
        if(dataUri != null && !dataUri.isEmpty()) {
            Uri myUri = Uri.parse(dataUri);
            imagePath = resolveFilePath(this,myUri);
            mimeType = getContentResolver().getType(myUri);
            String uriStr = String.valueOf(myUri);

            if(uriStr.indexOf("file://") >= 0 && mimeType == null) {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uriStr);
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
            if (mimeType == null || "".equalsIgnoreCase(mimeType.trim())) {
                mimeType = "image/*";
            }

            File f = new File(imagePath);
            // This full-size decode stays on screen only when EXIF reports an orientation above 1
            // other than the three plain rotations, or when a sampled decode fails. The other
            // paths replace it with a sampled bitmap.
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            Log.d("uploadimage", dataUri + " | " + myUri + " | " + imagePath + " | " + uriStr + " | " + f);
            try {
                ExifInterface imageExif = null;
                int orientationNeeded = 0;
                imageExif = new ExifInterface(f.getAbsolutePath());
                int imageStatus = imageExif.getAttributeInt(imageExif.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if(imageStatus > 1) {
                    // Only the three rotation tags set an angle. Other orientations above 1 leave
                    // orientationNeeded at 0, so no rotation is applied.
                    switch (imageStatus){
                        case ExifInterface.ORIENTATION_ROTATE_270 : {
                            orientationNeeded =  270;
                            break;
                        }
                        case ExifInterface.ORIENTATION_ROTATE_90 : {
                            orientationNeeded = 90;
                            break;
                        }

                        case ExifInterface.ORIENTATION_ROTATE_180 : {
                            orientationNeeded = 180;
                            break;
                        }
                    }
                    if(orientationNeeded != 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int imgHeight = displayMetrics.heightPixels;
                        int imgWidth = displayMetrics.widthPixels;

                        // Rotation is applied to a bitmap sampled down by a power of two while it
                        // stays at least 600x400, which keeps the rotated copy small; for example
                        // ROTATE_90 on a 1000x750 sample yields 750x1000.
                        Bitmap bmpToChange = decodeSampledBitmap(f, 600, 400);
                        Log.d("bmpStatus", imgWidth + " | " + imgHeight );
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientationNeeded);

                        if (bmpToChange != null) {
                            bmp = Bitmap.createBitmap(bmpToChange, 0, 0, bmpToChange.getWidth(), bmpToChange.getHeight(), matrix,true);
                        }
                    }
                } else {
                 Log.d("decodeFile", "exists: " + f.exists());
                    // A normal or missing orientation still swaps in the sampled bitmap through an
                    // identity-matrix copy. A failed decode shows a toast and deletes the file, so
                    // a remote item is downloaded again the next time it is opened.
                    Bitmap bmpToChange = decodeSampledBitmap(f, 600, 400);
                    Log.d("decodeFile", "bmp: " + bmpToChange);
                    Matrix matrix = new Matrix();
                    if(bmpToChange != null) {
                        bmp = Bitmap.createBitmap(bmpToChange, 0, 0, bmpToChange.getWidth(), bmpToChange.getHeight(), matrix,true);
                    } else {
                        Toast.makeText(getApplicationContext(), "Unable to fetch image, Please try again.", Toast.LENGTH_SHORT).show();
                        f.delete();
                    }
                }
                if(forceDownload == 1) {
                    forceDownload = 0;
                    new DownloadImageTask(this.dataUri, fileName).execute();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The bitmap is set even when it is null, which leaves the view without a drawable.
            imageView.setImageBitmap(bmp);

        } else {
            // Without a URI, a placeholder person icon is shown instead.
            bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_perm_identity_black_48dp);
            imageView.setImageBitmap(bmp);
        }

        // The fit area is the full screen width by the screen height minus a fixed 162 pixels for
        // the toolbar; on a 1080x1920 screen this gives 1080x1758.
        final int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        final int actionBarHeight = 162;
        final int height = (getApplicationContext().getResources().getDisplayMetrics().heightPixels - actionBarHeight);
        Log.d("width", width + " | " + height + " | " + toolbar.getHeight());

        imageView.setScaleType(ImageView.ScaleType.MATRIX);   //required
        // With no drawable, no matrix or touch handling is installed, and the send button gets no
        // listener.
        if (imageView.getDrawable() == null) {
            return;
        }
        final int originalImagePixelWidth = imageView.getDrawable()
                .getIntrinsicWidth();
        final int originalImagePixelHeight = imageView.getDrawable()
                .getIntrinsicHeight();
        imageView.setMinimumHeight(width);
        imageView.setMinimumWidth(height);
        // This will ensure that the original image will be fit into ImageView
        RectF src = new RectF(0, 0, originalImagePixelWidth,
                originalImagePixelHeight);
        RectF dst = new RectF(0, 0, width, height);
        // CENTER scales by the smaller ratio and centres the result. A 600x400 image in 1080x1758
        // scales by 1.8 to 1080x720 and is shifted down (1758-720)/2 = 519 pixels.
        imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);

        Log.d("matrix", imageMatrix + " | " + src + " | " + dst + " | " + originalImagePixelWidth + " | " + originalImagePixelHeight + " | " + width + " | " + height);
        imageView.setImageMatrix(imageMatrix);
        imageView.setOnTouchListener(this);
        final EmojiEditText messageInput = (EmojiEditText) findViewById(R.id.message_input_preview);
        final ImageButton sendButton = (ImageButton) findViewById(R.id.send_button_preview);

        // Existing or downloaded media is view-only, so the caption input and send button are
        // hidden.
        if(fileName != null) {
            messageInput.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }

        // Returns the trimmed caption with the path and MIME type as RESULT_OK. imagePath and
        // mimeType are read at click time, so they reflect the last showImage call.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = null;
                String text = messageInput.getText().toString().trim();
                returnIntent = new Intent();
                returnIntent.putExtra("message", text);

                returnIntent.putExtra("imagePath", imagePath);
                returnIntent.putExtra("mimeType", mimeType);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Back, home and forward all end here. The message is attached only when an action happened,
     * so a caller that receives code 0 gets no message.
     */
    public final void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("preview_action_performed", previewResult);
        if(previewResult != 0) {
            returnIntent.putExtra("preview_message", previewMessage);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * imageMatrix is the live transform on the image. savedMatrix holds its state at the start of
     * a gesture, so each move is computed from that base rather than piled onto earlier moves.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();

    /**
     * 0 idle, 1 one-finger drag, 2 pinch.
     */
    public int touchMode = 0;

    /**
     * lastTouchPoint anchors the drag and midPoint is the pinch centre. oldDistance is the finger
     * spacing at pinch start and divides the new spacing to give the zoom factor.
     */
    public PointF lastTouchPoint = new PointF();
    public PointF midPoint = new PointF();
    public float oldDistance = 1f;

    /**
     * Stays 0 until the first drag or pinch move, and while 0 every touch refits the image to the
     * view's actual size. Once it is 1, nothing in this class resets it, so the user's transform
     * is kept.
     */
    public Integer fitApplied = 0;
    public int forceDownload = 0;
    public String callingClass = "";
    public String convId = "";
    public String sentTime = "";

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float[] values = new float[9];
        final ImageView imageView = (ImageView) v;

        Integer originalWidth = imageView.getDrawable()
                .getIntrinsicWidth();
        Integer originalHeight = imageView.getDrawable()
                .getIntrinsicHeight();

        Integer width = imageView.getWidth();
        Integer height = imageView.getHeight();

        RectF original = new RectF(0, 0, originalWidth, originalHeight);
        RectF dst = new RectF(0, 0, width, height);


        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A drag restarts from the matrix as it was at touch down.
                savedMatrix.set(imageMatrix);
                lastTouchPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. A pinch does not become a drag when one finger
            // remains; nothing moves until a new touch down.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A spacing of 5 pixels or less is ignored, so nearly coincident pointers cannot
                // start a pinch or later divide into a huge scale factor.
                oldDistance = fingerSpacing(event);
                if (oldDistance > 5f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2,
                            (event.getY(0) + event.getY(1)) / 2);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    fitApplied = 1;
                    // The offset is measured from the touch-down point and applied to the saved
                    // matrix. Dragging 30 pixels right, then back 10, leaves a net 20 shift rather
                    // than 40.
                    imageMatrix.set(savedMatrix);
                    savedMatrix.set(imageMatrix);
                    imageMatrix.getValues(values);
                    for (int i = 0; i < values.length; i++) {
                        Log.d("matrixvalues", i + " | " + String.valueOf(values[i]));
                    }

                    float scaleHeight = (values[2] * originalWidth);
                    float scaleWidth = (values[5] * originalHeight);

                    float currentScaleWidth = (values[0] * originalWidth);
                    float currentScaleHeight = (values[4] * originalHeight);

                    float dx = event.getX() - lastTouchPoint.x;
                    float dy = event.getY() - lastTouchPoint.y;
                    Log.d("translate", dx + " | " + dy);
                    imageMatrix.postTranslate(
                            dx,
                            dy
                    );
                } else if (touchMode == 2) {
                    fitApplied = 1;
                    float newDist = fingerSpacing(event);

                    Log.d("Touch", "newDist=" + newDist);
                    if (newDist > 5f) {
                        imageMatrix.set(savedMatrix);

                        // For example, fingers going from 200 to 300 pixels apart give 1.5.
                        float scale = newDist / oldDistance; // setting the scaling of the
                        // matrix...if scale > 1 means
                        // zoom in...if scale < 1 means
                        // zoom out
                        savedMatrix.set(imageMatrix);
                        imageMatrix.getValues(values);
                        float scaleWidth = (values[0] * originalWidth * scale);
                        float scaleHeight = (values[4] * originalHeight * scale);
                        // Scaling about the pinch centre happens only while the resulting width
                        // (x-scale times intrinsic width times scale) stays at least the view
                        // width. Otherwise, and also when scale is exactly 1, the image snaps back
                        // to the centred fit: width 600, x-scale 1.8 and scale 0.8 give 864, which
                        // is below 1080, so it refits.
                        if((scaleWidth >= width) && scale > 1) {
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        } else if((scaleWidth >= width) && scale < 1){
                            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        } else {
                            imageMatrix.setRectToRect(original, dst, Matrix.ScaleToFit.CENTER);
                        }

                        Log.d("scale", scale + " | " + scaleWidth + " | " + scaleHeight + " | " + values[0] + " | " + values[4] + " | " + values[2] + " | " + values[5] + " | " + width + " | " + height + " | " + originalWidth + " | " + originalHeight + " | 0 | 4");
                    }
                }

                break;
        }

        Log.d("flag", fitApplied.toString());
        // Until a gesture has moved the image, taps and single downs keep re-centring it.
        if(fitApplied == 0) imageMatrix.setRectToRect(original, dst, Matrix.ScaleToFit.CENTER);

        imageView.setImageMatrix(imageMatrix);

        return true; // indicate event was handled
    }

    /**
     * Sizes the video view to the largest box with the video's aspect ratio inside the frame. A
     * 1920x1080 video (1.778) in a 1080x1920 frame (0.5625) is wider than the frame, so it gets
     * 1080 by 1080/1.778 = 607.
     */
    public final void fitVideoToView(MediaPlayer mediaPlayer) {
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        float videoProportion = videoWidth / videoHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        int screenWidth = frameLayout.getWidth();
        int screenHeight = frameLayout.getHeight();
        float screenProportion = (float)screenWidth / (float)screenHeight;

        if(videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int)((float)screenWidth / videoProportion);
        } else {
            lp.width = (int)(videoProportion * (float)screenHeight);
            lp.height = screenHeight;
        }

        videoView.setLayoutParams(lp);

        // Playback starts here, once the prepared player and the new size are known.
        mediaPlayer.start();

    }

    /**
     * Needs at least two pointers. Pointers 3 pixels apart horizontally and 4 vertically give a
     * spacing of 5.
     */
    public final float fingerSpacing(MotionEvent event) {
        float x_int = event.getX(0) - event.getX(1);
        float y_int = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x_int * x_int + y_int * y_int);
    }

    /**
     * Reads the bounds first without allocating pixels, then decodes at the largest power-of-two
     * sample size that keeps both sides at least newWidth by newHeight. It returns null if the
     * file is missing or cannot be decoded.
     */
    public Bitmap decodeSampledBitmap(File f, int newWidth, int newHeight) {
        Bitmap bmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);

            int scaleWidth = o.outWidth;
            int scaleHeight = o.outHeight;
            int scale = 1;

            // For a 4000x3000 image and a 600x400 target: halving gives 2000x1500, then 1000x750,
            // and 4000/8 = 500 falls below 600, so the scale stays 4 and the result is 1000x750.
            while (scaleWidth / (scale * 2) >= newWidth
                    && scaleHeight / (scale * 2) >= newHeight) {
                scale = scale * 2;
            }

        /*
         * You need to decode the bitmap at multiples of two.
         * Here if scale = 8, you will get 1/8th of the original bitmap
         */
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A sample size that is not a power of two is rounded down by the decoder, which is
            // why the loop doubles.
            o2.inSampleSize = scale;
            FileInputStream fis2 = new FileInputStream(f);
            bmap = BitmapFactory.decodeStream(fis2, null, o2);

        } catch (FileNotFoundException e) {
            // a missing file yields no bitmap
        }
        return bmap;
    }

    /**
     * Uses the ChatUtils path. If that path contains "http", the URI content is copied into
     * mediaDir under the last segment of the path, and the local path is returned instead. Any
     * failure, including a name that escapes mediaDir, falls back to the ChatUtils path.
     */
    public String resolveFilePath(Context context, Uri uri) {
        String tmpPath = ChatUtils.resolveFilePath(context,uri);
        if(tmpPath.indexOf("http") >= 0) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                String link = new URI(tmpPath).getPath();
                // For a path such as "/a/b/pic.jpg" the split leaves "pic.jpg" as the file name.
                String[] parts = link.split("/");
                String filename = parts[parts.length-1];
                BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
                ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(50);
                int current = 0;
                // The whole stream is buffered in memory one byte at a time before anything is
                // written to disk.
                while ((current = bufferedStream.read()) != -1) {
                    byteArrayBuffer.append((byte) current);
                }
                if(!ChatMessageProvider.mediaDir.isDirectory()) {
                    ChatMessageProvider.mediaDir.mkdirs();
                }
                File media = new File(ChatMessageProvider.mediaDir,filename);
                if(!isInMediaDir(media)) {
                    throw new IOException("Invalid file name: " + filename);
                }
                FileOutputStream fos = new FileOutputStream(media);
                fos.write(byteArrayBuffer.toByteArray());
                fos.close();
                return (ChatMessageProvider.mediaDir + "/" + filename);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tmpPath;
    }

    /**
     * True only for paths strictly inside mediaDir after resolving "..", symlinks and the like.
     * Any IOException while resolving counts as outside.
     */
    private static boolean isInMediaDir(File file) {
        try {
            // Appending the separator keeps a sibling such as "media2" from matching "media" by
            // prefix. It also means mediaDir itself is not counted as inside.
            String base = ChatMessageProvider.mediaDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches url into mediaDir/fileName on a background thread and hands the file to
     * onPostExecute on the main thread. doInBackground returns null on any IOException.
     */
    public class DownloadImageTask extends AsyncTask<Void, Void, File> {
        public String url;
        public String fileName;

        public DownloadImageTask(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        @Override
        public File doInBackground(Void... arg0) {
            File media = null;
            try {
                // "&download=1" is appended verbatim, which assumes url already carries a query
                // string.
                URL url = new URL(this.url + "&download=1");
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.connect();
                // The content length feeds only the progress log; -1 means the server did not
                // report it.
                int fileLength = connection.getContentLength();
                String contentLengthStr = connection.getHeaderField("Transfer-Encoding");
                InputStream input = new BufferedInputStream(connection.getInputStream(), 1024);

                if(!ChatMessageProvider.mediaDir.isDirectory()) {
                    ChatMessageProvider.mediaDir.mkdirs();
                }
                media = new File(ChatMessageProvider.mediaDir, fileName);
                // The path check runs before any file is created, so a name that resolves outside
                // mediaDir writes nothing.
                if(!isInMediaDir(media)) {
                    input.close();
                    connection.disconnect();
                    throw new IOException("Invalid file name: " + fileName);
                }
                if(!media.exists()) {
                    media.createNewFile();
                }


                // An existing file of the same name is overwritten from the start.
                OutputStream output = new FileOutputStream(media);

                byte data[] = new byte[1024];
                int total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    Log.d("onReceiveResult", "progress: " + String.valueOf((total * 100)/fileLength) + " | total: " + String.valueOf(total) + " | fileLength: " + String.valueOf(fileLength) + " | current: " + String.valueOf(count) + " | contentLengthStr: " + contentLengthStr);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                media = null;
            }

            return media;
        }

        @Override
        public void onPostExecute(File result) {
            // A downloaded file is shown through the same showImage or playVideo path as a local
            // URI. A failed download cancels the activity with an "ErrorString" extra.
            if(result != null) {
                if(fileType == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    showImage("file://" + result.toString());
                } else if(fileType == 5) {
                    playVideo("file://" + result.toString());
                }
            } else {
                setResult(Activity.RESULT_CANCELED, new Intent().putExtra("ErrorString", "Failed to download image"));
                finish();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the menu file

        getMenuInflater().inflate(R.menu.preview_image_menu,menu);
        MenuItem menuItemStar = menu.findItem(R.id.action_starred);
        MenuItem menuItemForward = menu.findItem(R.id.action_forward);

        menuItemStar.setVisible(showStar);
        menuItemForward.setVisible(showForward && ChatUtils.isChatUploadEnabled());

        if(isPreview && previewMessage != null) {
            // A count of 1 shows the star_off drawable; any other count shows star_on.
            if(previewMessage.getCount() == 1)
            {
                menuItemStar.setIcon(R.drawable.abc_btn_rating_star_off_mtrl_alpha);
            } else {
                menuItemStar.setIcon(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Flips the star state: a count of 1 writes 0, and anything else writes 1.
            case R.id.action_starred:
                ContentValues values = new ContentValues();
                int starred = 0;
                if(previewMessage.getCount() == 1) {
                    starred = 0;
                } else {
                    starred = 1;
                }
                try {
                    values.put("starred", starred);
                    // The row is matched by conversation id and by the message's title field.
                    int numRows = getContentResolver()
                            .update(ChatMessageProvider.contentUri,
                                    values,
                                    "convid=? AND messageid=?",
                                    new String[] {convId, previewMessage.getTitle()});
                    // The local copy, the intent extra and the menu icon change only if the
                    // provider reports an updated row. invalidateOptionsMenu makes
                    // onCreateOptionsMenu pick the new icon.
                    if (numRows > 0) {
                        previewMessage.setCount(starred);
                        getIntent().putExtra("preview_message", previewMessage);
                        invalidateOptionsMenu();
                        // Toggling the star twice restores 0, so the caller is told nothing
                        // changed.
                        if(previewResult == 1) {
                            previewResult = 0;
                        } else {
                            previewResult = 1;
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e,AppUtils.newBuilderWith("update star mark "),ChatUtils.LogLevel.ERROR,"Touch");
                }
                return  true;
            case R.id.action_forward:
                // Forward finishes at once, and code 3 tells the caller the star state also
                // changed earlier.
                if(previewResult == 0) {
                    previewResult = 2;
                } else {
                    previewResult = 3;
                }

                finishWithResult();
                return true;
            case android.R.id.home :
                finishWithResult();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
