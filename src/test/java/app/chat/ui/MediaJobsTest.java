/*
 * Drives the media paths through the screens and services under Robolectric, with a backend
 * process for sign-in and uploads. Small helpers make the inputs: a solid-colour JPEG, a video
 * file whose duration and track samples are registered with Robolectric's media shadows, and draft
 * rows written straight into the story and attachment providers. Robolectric never runs an
 * activity started for a result. The tests therefore take each recorded intent, build the next
 * screen from it and hand its result back to the caller themselves. Native graphics mode makes
 * bitmap encoding and decoding real, which lets the tests check the pixel sizes of cropped and
 * uploaded images.
 */
package app.chat.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.BackendStub;
import app.chat.message2.AppConstants;
import app.chat.message2.ServiceHelper;
import app.core.base.chat.ui.SnapImageFragment;
import app.image.ImageCropper;
import app.journalism.api.MediaUploader;
import app.journalism.util.JournalUtils;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.imagecropper.CropImageActivity;
import com.jallenor.android.journalism.model.PreviewDataModel;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.receiver.NetworkBroadcastReciever;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.CaptureActivity;
import com.jallenor.android.journalism.ui.ChatUploadImagePreview;
import com.jallenor.android.journalism.ui.EditorActivity;
import com.jallenor.android.journalism.ui.LocationButton;
import com.jallenor.android.journalism.ui.PreviewScreenActivity;
import com.jallenor.android.journalism.ui.ProfileImagePreview;
import com.jallenor.android.videoTrimmer.HgLVideoTrimmer;
import com.jallenor.android.videoTrimmer.view.RangeSeekBarView;
import com.jallenor.androidlib.RediffApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The media jobs: trim a video before sending it, crop an image, the profile photo,
 * tag a location, the upload retry and the video upload endpoint, camera
 * capture, caption, preview. Video decoding is Robolectric's stand-ins: the media player, the
 * metadata retriever and the extractor are told the video's duration and samples.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {

    /**
     * Also read directly by storyWithVideoGoesToTheVideoEndpoint, which looks for the uploaded
     * file in its uploads folder.
     */
    private static final File STATE = new File("target/stubs/backend-media-test");
    private static final String USER = "ana@corp.example";
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The account is given as user and password joined by a colon; bindServiceAndSignIn signs
        // in with the same pair.
        backend = BackendStub.start(STATE.getPath(), USER + ":secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // destroy asks the process to stop; waitFor blocks until it has.
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindServiceAndSignIn() throws Exception {
        // Every test gets a fresh service and binder before anything goes through ServiceHelper.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle bundle = new Bundle();
        bundle.putString("user_name", USER);
        bundle.putString("password", "secret1");
        // The bound service's openSession takes the sync type as its ordinal; its result is cast
        // to ServerResponse to read success.
        assertTrue(((ServerResponse) ServiceHelper.getService()
                .openSession(SyncAdapter.SyncType.LOGIN.ordinal(), bundle, true)).success);
    }

    /** A photo as the camera leaves it on the device. */
    private static File takePhoto(String name) throws Exception {
        // 640 by 480 is the size the crop checks derive from: four fifths of it is 512 by 384, and
        // four fifths of the short side is the 384 square of the profile crop.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 30));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Encoded as a JPEG at quality 90, so the file decodes back to a 640 by 480 bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The crop screen the request starts, its Done pressed, its result handed back to the caller. */
    private static Bitmap crop(Activity caller) throws Exception {
        // Consumes the caller's most recent for-result request, which must be the crop request.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, request).setup().get();
        // Lets the crop screen run its start-up work before Done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        cropScreen.findViewById(R.id.crop_done).performClick();
        // Done may finish the screen only after further looper work, hence the polling wait.
        waitFor(cropScreen);
        Intent result = shadowOf(cropScreen).getResultIntent();
        // Robolectric does not pass results between activities; this hands the crop screen's code
        // and data to the caller's onActivityResult.
        shadowOf(caller).receiveResult(request, shadowOf(cropScreen).getResultCode(), result);
        // The cropped image is read back from the file named by EXTRA_OUTPUT in the result.
        Uri output = result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return BitmapFactory.decodeFile(output.getPath());
    }

    /** GET of an address of the backend stub: the body, or null for an error status. */
    private static byte[] fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Any status other than 200 yields null. Callers compare bytes, so a missing picture
        // counts as a different one.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            // Reads to the end of the stream and keeps the whole body in memory.
            return in.readAllBytes();
        }
    }

    /** A 10 s video of one track whose samples the extractor hands out. */
    private static File recordVideo(String name, byte[] samples) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A fixed header comes before the samples, so the file's bytes differ from the samples
            // alone, and a cut made of extractor samples can be told from a plain copy.
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
            out.write(samples);
        }
        Uri uri = Uri.parse(file.getPath());
        // The media player shadow learns a 10000 ms duration, looked up by a data source built
        // from the path's Uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The metadata retriever reports the same 10000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        // One 640 by 480 AVC track whose sample bytes the extractor hands back. This registration
        // is keyed by the absolute path, and ShadowMediaExtractor.reset() removes it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples);
        return file;
    }

    /**
     * Opens the preview with a single file of the given type; the tests pass 2 for videos and 1
     * for photos.
     */
    private static ActivityController<PreviewScreenActivity> openPreview(File file, int type) {
        PreviewDataModel item = new PreviewDataModel();
        item.setPath(file.getAbsolutePath());
        item.setType(type);
        ArrayList<PreviewDataModel> files = new ArrayList<>();
        files.add(item);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewScreenActivity.class)
                .putExtra("preview_title", "Send to Team")
                .putParcelableArrayListExtra("preview_selected_files", files);
        // setup() runs the whole start-up, so the trimmer view exists when prepared looks it up.
        return Robolectric.buildActivity(PreviewScreenActivity.class, intent).setup();
    }

    /** The video view reports the clip ready, as the player does once it has read the file. */
    private static HgLVideoTrimmer prepared(PreviewScreenActivity preview) {
        HgLVideoTrimmer trimmer = preview.findViewById(R.id.video_timeLine);
        // The shadow video view gets the same 10000 ms the file was registered with.
        shadowOf(trimmer.videoView).setDuration(10000);
        // Calls the trimmer's own prepared listener with a null player, so this works only if
        // setup has set the listener and the listener does not use its argument.
        shadowOf(trimmer.videoView).getOnPreparedListener().onPrepared(null);
        return trimmer;
    }

    /** A finger drags a thumb of the range bar from one place (percent of the video) to another. */
    private static void drag(RangeSeekBarView bar, float fromPercent, float toPercent) {
        // The thumbs travel over the width less one thumb at each end, and a percentage maps onto
        // that span after one thumb's width of offset. Example: a 1000-pixel bar with 50-pixel
        // thumbs gives a 900-pixel span, so 20% lands at 50 + 180 = 230.
        float range = bar.getWidth() - 2 * bar.thumbWidth;
        float from = bar.thumbWidth + fromPercent / 100f * range;
        float to = bar.thumbWidth + toPercent / 100f * range;
        // A down at the start point, one move and an up at the target, all at a fixed height of 5
        // pixels, with event times of 0, 50 and 100 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, to, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 5, 0));
    }

    private static void waitFor(Activity activity) throws Exception {
        // Up to 50 rounds of 100 ms real sleep and 100 ms looper time, about 10 s. It returns
        // quietly if the activity never finishes, leaving the failure to the caller's checks.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void trimmedVideoIsSent() throws Exception {
        byte[] samples = "frames of the parade".getBytes();
        File video = recordVideo("parade.mp4", samples);
        PreviewScreenActivity preview = openPreview(video, 2).get();
        HgLVideoTrimmer trimmer = prepared(preview);
        // The user drags the range thumbs to 2 s and 6 s.
        drag(trimmer.rangeSeekBar, 0f, 20.01f);
        drag(trimmer.rangeSeekBar, 100f, 60.01f);
        assertEquals("0:02 - 0:06", trimmer.rangeView.getText().toString());

        preview.findViewById(R.id.imgbtn_send).performClick();
        // The test waits for the preview to finish before reading its result, since the result is
        // only read after sending.
        waitFor(preview);

        Intent result = shadowOf(preview).getResultIntent();
        ArrayList<PreviewDataModel> sent = result.getParcelableArrayListExtra("send_selected_files");
        File trimmed = new File(sent.get(0).getPath());
        // The positions may be 5 ms off from 2000 and 6000.
        assertEquals(2000, sent.get(0).getStartPosition(), 5);
        assertEquals(6000, sent.get(0).getEndPosition(), 5);
        // The cut is a new file with the trim_ prefix, and its bytes must equal the registered
        // samples exactly, without the header recordVideo wrote.
        assertTrue(trimmed.getName(), trimmed.getName().startsWith("trim_"));
        // The cut holds the samples the extractor gave, copied as they are.
        assertArrayEquals(samples, Files.readAllBytes(trimmed.toPath()));
        // Cutting leaves the source file in place.
        assertTrue("the original stays", video.exists());
    }

    private static ProfileImagePreview openOwnProfilePhoto() {
        // Read from the app's stored preferences with an empty default; the picture address is
        // built from it at 100X100.
        String email = RediffApplication.appHelper.getString("email", "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileImagePreview.class)
                .putExtra("isProfile", "selfProfileImage")
                .putExtra("data", JournalUtils.buildProfilePictureUrl(email, "100X100"));
        return Robolectric.buildActivity(ProfileImagePreview.class, open).setup().get();
    }

    @Test
    public void profilePhotoIsCroppedUploadedAndRemoved() throws Exception {
        ProfileImagePreview profile = openOwnProfilePhoto();
        // The same user's picture at original size, which the upload and removal checks fetch.
        String picture = JournalUtils.buildProfilePictureUrl(RediffApplication.appHelper.getString("email", ""), "original");

        // Edit, "Choose from Gallery", a 640x480 photo picked, cropped square, uploaded.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        // The latest dialog is the edit choice; position 1, its second entry, is the gallery pick.
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        // The picker request is answered with the photo's file Uri, which leads to the crop
        // request that crop() consumes.
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(takePhoto("me.jpg"))));
        Bitmap cropped = crop(profile);
        // 384 by 384: the square crop is four fifths of the photo's 480-pixel short side.
        assertEquals(384, cropped.getWidth());
        assertEquals(384, cropped.getHeight());
        // Up to 50 rounds, about 5 s, for the upload to set profileImageChanged; idle() runs only
        // tasks already due and does not move the clock.
        for (int i = 0; i < 50 && !profile.profileImageChanged; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(profile.profileImageChanged);
        // The server's original-size picture must be the cropped one, checked by its width.
        byte[] uploaded = fetch(picture);
        assertEquals(384, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());

        // Remove, "Yes": the picture is gone from the server.
        profile.profileImageChanged = false;
        // The flag was reset just before, so the next wait watches the removal and not the
        // finished upload.
        shadowOf(profile).clickMenuItem(R.id.action_remove);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !profile.profileImageChanged; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(profile.profileImageChanged);
        // After removal the server returns other bytes or an error status; the null fetch returns
        // for an error also differs from the uploaded bytes.
        assertFalse("the picture is gone", Arrays.equals(uploaded, fetch(picture)));
    }

    @Test
    public void profilePhotoOverOneMegabyteIsNotUploaded() throws Exception {
        ProfileImagePreview profile = openOwnProfilePhoto();
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.jpg");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 1048577 bytes is one more than 1024 × 1024, the smallest size over one megabyte.
            file.setLength(1048577);
        }
        // Calls onActivityResult directly, as if the crop screen had returned the large file under
        // the output extra.
        profile.onActivityResult(ImageCropper.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra("output", Uri.fromFile(large)));
        shadowOf(Looper.getMainLooper()).idle();
        // uploadTask stays null when the size check stops the upload before any task is made.
        assertNull("no upload started", profile.uploadTask);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(profile.getString(R.string.img_file_size_restriction), message.getText().toString());
    }

    /** The rows BlogPostFragment's save writes for a story with one photo or video. */
    private static void saveDraft(String key, File media) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("title", "Bridge reopens after repairs");
        values.put("content", "<p>Traffic flows again.</p>");
        values.put("label", "Transport");
        values.put("location", "");
        values.put("unique_key", key);
        values.put("display_image", media.getAbsolutePath());
        values.put("last_updated", System.currentTimeMillis());
        values.put("sync_state", 0);
        context.getContentResolver().insert(BlogProvider.contentUri, values);
        ContentValues cv = new ContentValues();
        cv.put("displayname", media.getName());
        cv.put("path", media.getAbsolutePath());
        // File.length() is 0 for a file that does not exist, as with the missing file
        // uploadIsRetriedAtMostThreeTimes saves.
        cv.put("size", media.length());
        cv.put("state", 0);
        // The shared unique_key ties this attachment row to the story row.
        cv.put("unique_key", key);
        context.getContentResolver().insert(AttachmentDB.contentUri, cv);
    }

    /** UploadAttachmentService handling an intent: BlogPostFragment's "post" or a retry. */
    private static void upload(Intent intent) {
        // onHandleIntent runs on the test thread, so the whole upload is done before upload
        // returns and the rows can be read at once.
        Robolectric.buildService(UploadAttachmentService.class, intent).create().get().onHandleIntent(intent);
    }

    private static void post(String key) {
        // The upload action carries the story's key, with the title as a further extra.
        upload(new Intent(RuntimeEnvironment.getApplication(), UploadAttachmentService.class)
                .setAction(AppConstants.uploadAttachKey).putExtra("unique_key", key).putExtra("title", "Bridge"));
    }

    /** The story's row (moved to its first row), or null once it is published. */
    private static Cursor story(String key) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(BlogProvider.contentUri, null, "unique_key = ? ", new String[] { key }, null);
        // Null when no row matches; the callers' try-with-resources skips a null resource.
        return c.moveToFirst() ? c : null;
    }

    /** The network comes back: NetworkBroadcastReciever runs; the upload it starts, if any, is run. */
    private static boolean networkReturns() {
        Context context = RuntimeEnvironment.getApplication();
        // Calls the receiver directly with a connectivity-change intent; Robolectric records any
        // service it starts.
        new NetworkBroadcastReciever().onReceive(context, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Drains recorded service starts until the upload service's turns up, skipping any others;
        // each call consumes one entry.
        while (retry != null && !UploadAttachmentService.class.getName().equals(retry.getComponent().getClassName())) {
            retry = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        if (retry != null) {
            // Runs the retry on the test thread, as upload does for the first post.
            upload(retry);
        }
        // True only when a retry upload was started and run.
        return retry != null;
    }

    @Test
    public void failedUploadIsRetriedWhenTheNetworkReturns() throws Exception {
        File photo = takePhoto("bridge.jpg");
        File away = new File(photo.getPath() + ".away");
        // Moving the photo away makes the first post fail, while the draft still names the
        // original path.
        assertTrue(photo.renameTo(away));
        saveDraft("retry-1", photo);
        post("retry-1");
        try (Cursor c = story("retry-1")) {
            // The failed attempt leaves its error code and a retry count of 1 on the story row.
            assertEquals(5, c.getInt(c.getColumnIndex("error_code")));
            assertEquals(1, c.getInt(c.getColumnIndex("retry_count")));
        }
        // Put back before the network returns, so the retry finds the photo.
        assertTrue(away.renameTo(photo));
        assertTrue(networkReturns());
        // A published story's row is gone, so story() gives null.
        assertNull("published", story("retry-1"));
    }

    @Test
    public void uploadIsRetriedAtMostThreeTimes() throws Exception {
        // This file is never written, so every attempt fails.
        saveDraft("retry-3", new File(RuntimeEnvironment.getApplication().getFilesDir(), "lost.jpg"));
        post("retry-3");
        assertTrue(networkReturns());
        assertTrue(networkReturns());
        // The post and two retries make three attempts; after them the receiver starts no upload.
        assertFalse("three attempts made", networkReturns());
        try (Cursor c = story("retry-3")) {
            assertEquals(3, c.getInt(c.getColumnIndex("retry_count")));
            assertEquals(-2, c.getInt(c.getColumnIndex("sync_state")));
        }
    }

    @Test
    public void storyWithVideoGoesToTheVideoEndpoint() throws Exception {
        File video = recordVideo("bridge-clip.mp4", "frames of the bridge".getBytes());
        saveDraft("video-1", video);
        post("video-1");
        assertNull("published", story("video-1"));
        // The backend writes uploads into its state folder; the suffix filter finds the clip
        // whatever the server put before its name.
        File[] uploads = new File(STATE, "uploads").listFiles((dir, name) -> name.endsWith("bridge-clip.mp4"));
        assertEquals(1, uploads.length);
        // The uploaded file matches the source byte for byte, header included, so the video went
        // up unchanged.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(uploads[0].toPath()));
    }

    @Test
    public void trimRangeStaysInsideTheVideoAndLastsAtLeastOneSecond() throws Exception {
        File video = recordVideo("walk.mp4", "frames of the walk".getBytes());
        HgLVideoTrimmer trimmer = prepared(openPreview(video, 2).get());
        // The start thumb can't pass the end thumb, nor the end thumb the end of the video.
        drag(trimmer.rangeSeekBar, 100f, 40.01f);
        drag(trimmer.rangeSeekBar, 0f, 70f);
        assertEquals(trimmer.endMs, trimmer.startMs);
        // Dragged from the shared point to 130%, past the bar's end, the end is clamped to the
        // 10000 ms duration.
        drag(trimmer.rangeSeekBar, 40.01f, 130f);
        assertEquals(10000, trimmer.endMs);
        // A part shorter than a second is lengthened to one second when it is cut: at its end,
        // or, near the end of the video, at its start.
        trimmer.startMs = 2000;
        trimmer.endMs = 2400;
        trimmer.minSpanMs = 400;
        trimmer.findViewById(R.id.trimmer_save).performClick();
        // A 400 ms part starting at 2000 ms becomes 2000 to 3000 ms, one second long.
        assertEquals(3000, trimmer.endMs);
        trimmer.startMs = 9500;
        trimmer.endMs = 9900;
        trimmer.minSpanMs = 400;
        trimmer.findViewById(R.id.trimmer_save).performClick();
        // Moving the end from 9900 to 10900 would pass the 10000 ms end, so the start moves back
        // instead: 9900 − 1000 = 8900.
        assertEquals(8900, trimmer.startMs);
    }

    @Test
    public void videoOver25MegabytesIsSentOnlyWhenTrimmedBelowIt() throws Exception {
        File video = recordVideo("concert.mp4", "frames of the concert".getBytes());
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            // Padded to 30 MiB while the registered duration stays 10 s.
            file.setLength(30L * 1024 * 1024);
        }
        PreviewScreenActivity preview = openPreview(video, 2).get();
        HgLVideoTrimmer trimmer = prepared(preview);
        // Sending the whole clip is refused with a dialog, and the screen stays open.
        preview.findViewById(R.id.imgbtn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Kindly reduced the size of the video.", message.getText().toString());
        assertFalse(preview.isFinishing());

        ShadowDialog.getLatestDialog().dismiss();
        // The end thumb goes to 50%, keeping the first 5 s.
        drag(trimmer.rangeSeekBar, 100f, 50f);
        preview.findViewById(R.id.imgbtn_send).performClick();
        waitFor(preview);
        ArrayList<PreviewDataModel> sent = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("send_selected_files");
        // 26214400 is 25 × 1024 × 1024; the estimate for the kept part must fall below it.
        assertTrue(sent.get(0).getEstimatedSize() < 26214400L);
    }

    @Test
    public void croppedPhotoIsSent() throws Exception {
        PreviewScreenActivity preview = openPreview(takePhoto("harbour.jpg"), 1).get();
        preview.findViewById(R.id.imgbtn_crop).performClick();
        Bitmap cropped = crop(preview);
        // The free crop window starts at four fifths of the photo, centred.
        assertEquals(512, cropped.getWidth());
        assertEquals(384, cropped.getHeight());
        preview.findViewById(R.id.imgbtn_send).performClick();
        waitFor(preview);
        ArrayList<PreviewDataModel> sent = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("send_selected_files");
        // The file sent is the cropped one and decodes at the same 512 by 384.
        Bitmap sentPhoto = BitmapFactory.decodeFile(sent.get(0).getPath());
        assertEquals(512, sentPhoto.getWidth());
        assertEquals(384, sentPhoto.getHeight());
    }

    private static void waitForText(LocationButton button, String text) throws Exception {
        // Polls on a prefix, then asserts the full text, so a longer text with the same start ends
        // the wait but fails the check.
        for (int i = 0; i < 50 && !button.topLine.getText().toString().startsWith(text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(text, button.topLine.getText().toString());
    }

    @Test
    public void storyIsTaggedWithAPlaceNearTheUser() throws Exception {
        LocationManager locations = enabledLocations();
        // The editor opens after locations are enabled and before any fix exists.
        BlogPostFragment editor = openStoryEditor();
        BloggerActivity host = (BloggerActivity) editor.getActivity();
        // The editor waits for a fix (the device has none stored yet).
        assertEquals(host.getString(R.string.location_fetching_progress), editor.locationButton.topLine.getText().toString());
        // One GPS fix, passed to the shadow LocationManager's listeners.
        simulateFixInBengaluru(locations);
        // The nearest place the backend knows is snapped to the location button.
        waitForText(editor.locationButton, "Cubbon Park, Kasturba Road, Bengaluru");

        // Robolectric's Geocoder knows no address (it is told per instance), so the picker offers
        // the places near and "hide", without the street and city options.
        // A tap lists the other places near, and "hide"; the garden is picked.
        editor.locationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = host.findViewById(R.id.filtered_locations);
        int garden = 0;
        // Walks the picker's rows by position until a title starts with the garden's name; each
        // row view is built fresh from the adapter.
        while (!((android.widget.TextView) options.getAdapter().getView(garden, null, options)
                .findViewById(R.id.locationTitle)).getText().toString().startsWith("Lalbagh")) {
            garden++;
        }
        // performItemClick takes the row view, its position and its id; the position doubles as
        // the id.
        options.performItemClick(options.getAdapter().getView(garden, null, options), garden, garden);
        shadowOf(Looper.getMainLooper()).idle();
        waitForText(editor.locationButton, "Lalbagh Botanical Garden, Mavalli, Bengaluru");

        editor.titleInput.setText("Flower show at Lalbagh");
        // Saves the draft straight from the fragment; the tagged place lands in the story row's
        // location column.
        editor.saveDraft(false);
        try (Cursor c = host.getContentResolver().query(BlogProvider.contentUri, null, "title = ?",
                new String[] { "Flower show at Lalbagh" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lalbagh Botanical Garden, Mavalli, Bengaluru", c.getString(c.getColumnIndex("location")));
        }
    }

    @Test
    public void aPlaceFoundBySearchIsTheOneTagged() throws Exception {
        LocationManager locations = enabledLocations();
        BlogPostFragment editor = openStoryEditor();
        BloggerActivity host = (BloggerActivity) editor.getActivity();
        simulateFixInBengaluru(locations);
        waitForText(editor.locationButton, "Cubbon Park, Kasturba Road, Bengaluru");

        // The user types part of a name in the search box and taps the first suggestion.
        editor.locationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) host.findViewById(R.id.location_search_text)).setText("lalb");
        ListView options = host.findViewById(R.id.filtered_locations);
        // The adapter is read right after setText with no idling, so the search filter must have
        // updated the list within the text change.
        View first = options.getAdapter().getView(0, null, options);
        // Search results are plain TextViews, unlike the titled rows of the nearby list.
        String shown = ((TextView) first).getText().toString();
        assertTrue(shown, shown.startsWith("Lalbagh"));
        options.performItemClick(first, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        waitForText(editor.locationButton, "Lalbagh Botanical Garden, Mavalli, Bengaluru");
    }

    private static LocationManager enabledLocations() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Location has to be granted and switched on before the editor opens, or it never asks for
        // a fix.
        shadowOf(locations).setLocationEnabled(true);
        return locations;
    }

    private static void simulateFixInBengaluru(LocationManager locations) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.975);
        fix.setLongitude(77.59);
        // Stamped with the current time, as a real fix would be.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
    }

    private static BlogPostFragment openStoryEditor() {
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // Opens the story editor with no draft; idle() lets the fragment transaction commit so the
        // tag lookup finds it.
        host.openEditor(null);
        shadowOf(Looper.getMainLooper()).idle();
        return (BlogPostFragment) host.getSupportFragmentManager().findFragmentByTag("BlogPostFragment");
    }

    @Test
    public void photoTakenWithTheCameraJoinsTheStory() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers one back-facing camera at index 0, so the capture screen has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        BlogPostFragment editor = openStoryEditor();
        editor.cameraButton.performClick();
        // The camera button starts the capture screen for a result.
        Intent capture = shadowOf(editor.getActivity()).getNextStartedActivityForResult().intent;
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        CameraFragment viewfinder = (CameraFragment) camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        viewfinder.captionView.setText("Morning rush at the gates");
        camera.findViewById(R.id.camera_shutter).performClick();

        // The camera's picture is written to the images folder and handed to the media scanner.
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // The first path handed to the media scanner must lie in the app's images folder.
        assertEquals(new File(JournalUtils.getImagesDir(camera)), photo.getParentFile());
        // A decodable JPEG is moved to that path before the scan callback, so what follows reads a
        // real image.
        takePhoto("sensor.jpg").renameTo(photo);
        // The test runs the scan-completed callback itself with the file's path and Uri; after it
        // the capture screen is finishing.
        new CameraScanListener(viewfinder, photo).onScanCompleted(photo.getPath(), Uri.fromFile(photo));
        assertTrue(camera.isFinishing());
        // The capture screen's result goes back to the editor's activity by hand.
        shadowOf(editor.getActivity()).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The photo's path joins the editor's images, and the caption typed on the camera screen
        // fills the description.
        assertTrue(editor.imagePaths.toString(), editor.imagePaths.contains(photo.getAbsolutePath()));
        assertEquals("Morning rush at the gates", editor.imageDescriptionInput.getText().toString());
    }

    @Test
    public void photoFromTheGalleryIsCaptionedInTheSnapEditor() throws Exception {
        BlogPostFragment editor = openStoryEditor();
        File photo = takePhoto("stall.jpg");
        editor.galleryButton.performClick();
        Intent gallery = shadowOf(editor.getActivity()).getNextStartedActivityForResult().intent;
        // Answering the gallery request makes the editor start the snap editor for a result, which
        // is taken next.
        shadowOf(editor.getActivity()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent snap = shadowOf(editor.getActivity()).getNextStartedActivityForResult().intent;
        EditorActivity snapEditor = Robolectric.buildActivity(EditorActivity.class, snap).setup().get();
        SnapImageFragment page = (SnapImageFragment) snapEditor.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        page.captionInput.setText("Spice stall, first light");
        snapEditor.findViewById(R.id.send_image_button).performClick();
        waitFor(snapEditor);
        // The snap editor's result is handed back to the editor's activity by hand.
        shadowOf(editor.getActivity()).receiveResult(snap, shadowOf(snapEditor).getResultCode(), shadowOf(snapEditor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.imagePaths.toString(), editor.imagePaths.contains(photo.getAbsolutePath()));
        assertEquals("Spice stall, first light", editor.imageDescriptionInput.getText().toString());
    }

    @Test
    public void imageOfTheServerIsShownFullScreen() throws Exception {
        // Puts a picture on the server first; the upload call returns the string success.
        assertEquals("success", new MediaUploader(RuntimeEnvironment.getApplication()).uploadProfilePhoto(takePhoto("ravi.jpg"), "ravi.jpg"));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatUploadImagePreview.class)
                .putExtra("data", JournalUtils.buildProfilePictureUrl(RediffApplication.appHelper.getString("email", ""), "original"))
                .putExtra("fileName", "ravi-full.jpg")
                .putExtra("forceDownload", 1);
        ChatUploadImagePreview viewer = Robolectric.buildActivity(ChatUploadImagePreview.class, open).setup().get();
        ImageView image = viewer.findViewById(R.id.image_preview_chat);
        // Up to 50 rounds of 100 ms, about 5 s, until the image view has a drawable.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the downloaded image is shown", image.getDrawable());
        // Viewing a server picture leaves the send button hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.send_button_preview).getVisibility());
    }

    @Test
    public void photoIsPreviewedCaptionedAndSent() throws Exception {
        File photo = takePhoto("whiteboard.jpg");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatUploadImagePreview.class)
                .putExtra("data", Uri.fromFile(photo).toString());
        ChatUploadImagePreview preview = Robolectric.buildActivity(ChatUploadImagePreview.class, open).setup().get();
        ((EditText) preview.findViewById(R.id.message_input_preview)).setText("  Plan for the sprint ");
        preview.findViewById(R.id.send_button_preview).performClick();
        // The result is read straight after the click, so sending sets it within the click.
        Intent sent = shadowOf(preview).getResultIntent();
        // Leading and trailing spaces of the caption are trimmed away.
        assertEquals("Plan for the sprint", sent.getStringExtra("message"));
        assertEquals(photo.getAbsolutePath(), sent.getStringExtra("imagePath"));
        assertEquals("image/jpeg", sent.getStringExtra("mimeType"));
    }

    @Test
    public void videoThatCannotBeCutIsSentWhole() throws Exception {
        File video = recordVideo("damaged.mp4", "frames".getBytes());
        // Clears the track recordVideo registered, so the extractor has nothing to read and
        // cutting fails.
        ShadowMediaExtractor.reset();
        PreviewScreenActivity preview = openPreview(video, 2).get();
        HgLVideoTrimmer trimmer = prepared(preview);
        drag(trimmer.rangeSeekBar, 100f, 50f);
        preview.findViewById(R.id.imgbtn_send).performClick();
        waitFor(preview);
        ArrayList<PreviewDataModel> sent = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("send_selected_files");
        // The source file itself is sent, compared by name.
        assertEquals(video.getName(), new File(sent.get(0).getPath()).getName());
        // list() returns null when the folder does not exist, which also passes.
        String[] left = new File(JournalUtils.createFolderPath(preview, 1, "cropped")).list();
        assertTrue("no half-written cut is left", left == null || left.length == 0);
    }

    @Test
    public void withoutALocationProviderTheButtonSaysSo() throws Exception {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        // Location as a whole stays on while every provider is off, so the message is about having
        // no provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        BlogPostFragment editor = openStoryEditor();
        // Checked straight after opening, with no fix and no waiting.
        assertEquals(editor.getString(R.string.location_not_available), editor.locationButton.topLine.getText().toString());
    }
}
