package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.message2.AppConstants;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.provider.StoryProvider;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.android.journalism.ui.BloggerActivity;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The citizen-journalism jobs against the backend stub (stubs/backend.py with stubs/backend_story.py):
 * J15 a story with a photo is uploaded and published, J17 the drafts list, J18 "my stories".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryJobsTest {

    private static final File STATE = new File("target/stubs/backend-story-test");
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start(STATE.getPath(), "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindServiceAndSignIn() throws Exception {
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle bundle = new Bundle();
        bundle.putString("user_name", "ana@corp.example");
        bundle.putString("password", "secret1");
        assertTrue(((ServerResponse) ServiceHelper.getService()
                .openSession(SyncAdapter.SyncType.LOGIN.ordinal(), bundle, true)).success);
    }

    /** A photo as the camera leaves it on the device. */
    private static File takePhoto(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The rows BlogPostFragment's save writes for a story with one photo (blogpost + attachments). */
    private static void saveDraft(String key, String title, String content, File photo) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("content", content);
        values.put("label", "Metro, Transport");
        values.put("location", "Central station, ");
        values.put("unique_key", key);
        values.put("display_image", photo.getAbsolutePath());
        values.put("last_updated", System.currentTimeMillis());
        values.put("sync_state", 0);
        values.put("image_desc", "Queue at the ticket gates");
        context.getContentResolver().insert(BlogProvider.contentUri, values);
        ContentValues cv = new ContentValues();
        cv.put("displayname", photo.getName());
        cv.put("path", photo.getAbsolutePath());
        cv.put("size", photo.length());
        cv.put("retrycount", 0);
        cv.put("state", 0);
        cv.put("unique_key", key);
        context.getContentResolver().insert(AttachmentDB.contentUri, cv);
    }

    /** BlogPostFragment's "post": the intent it sends to UploadAttachmentService. */
    private static void post(String key, String title) {
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploadAttachmentService.class);
        upload.setAction(AppConstants.uploadAttachKey);
        upload.putExtra("unique_key", key);
        upload.putExtra("title", title);
        UploadAttachmentService service = Robolectric.buildService(UploadAttachmentService.class, upload).create().get();
        service.onHandleIntent(upload);
    }

    private static int count(android.net.Uri uri, String key) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, "unique_key = ? ", new String[] { key }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void j15StoryWithPhotoIsUploadedAndPublished() throws Exception {
        saveDraft("draft-15", "Metro queues grow at rush hour", "<p>Long queues formed at the gates.</p>",
                takePhoto("queue.jpg"));
        post("draft-15", "Metro queues grow at rush hour");

        // UploadResponseHandler removes the published draft and its attachment rows.
        assertEquals(0, count(BlogProvider.contentUri, "draft-15"));
        assertEquals(0, count(AttachmentDB.contentUri, "draft-15"));
        // The photo reached the upload endpoint as a JPEG.
        File[] uploads = new File(STATE, "uploads").listFiles((dir, name) -> name.endsWith("queue.jpg"));
        assertNotNull("the stub stored an upload", uploads);
        assertEquals(1, uploads.length);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(uploads[0])) {
            assertEquals(2, in.read(head));
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
    }

    @Test
    public void j17DraftShowsAndDeleteRemovesIt() throws Exception {
        saveDraft("draft-17", "Flower show opens", "<p>Tulips everywhere.</p>", takePhoto("tulips.jpg"));
        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        BlogDraftsFragment drafts = new BlogDraftsFragment(1355);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drafts).commitNow();
        List<String> shown = waitForTexts(drafts, "Flower show opens", true);
        System.out.println("Drafts list shows: " + shown);
        assertTrue(shown.contains("Flower show opens"));

        View row = drafts.recyclerView.getChildAt(0);
        row.findViewById(com.jallenor.android.enterprisechat.R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown = waitForTexts(drafts, "Flower show opens", false);
        assertEquals(0, count(BlogProvider.contentUri, "draft-17"));
        assertFalse(shown.contains("Flower show opens"));
    }

    @Test
    public void j18MyStoriesShowThePublishedStory() throws Exception {
        saveDraft("draft-18", "Night market returns to the old town", "<p>Stalls open at eight.</p>",
                takePhoto("market.jpg"));
        post("draft-18", "Night market returns to the old town");
        assertEquals(0, count(BlogProvider.contentUri, "draft-18"));

        BloggerActivity host = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        ProductFragment stories = new ProductFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("story_api_type", 0);
        arguments.putInt("story_launch_scenario", 0);
        arguments.putString("menu_id_after", "1351");
        stories.setArguments(arguments);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, stories).commitNow();
        List<String> shown = new ArrayList<>();
        // BlogAdapter shows a story's abstract (the story text without its markup) and its time.
        for (int i = 0; i < 20 && !shown.contains("Stalls open at eight."); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            shown.clear();
            collectTexts(layout(stories.recyclerView), shown);
        }
        System.out.println("My stories shows: " + shown);
        assertTrue(shown.contains("Stalls open at eight."));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(StoryProvider.CONTENT_URI, null, "mobile_headline = ?",
                        new String[] { "Night market returns to the old town" }, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private static List<String> waitForTexts(BlogDraftsFragment drafts, String text, boolean present) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            shown.clear();
            collectTexts(layout(drafts.recyclerView), shown);
            if (shown.contains(text) == present) {
                break;
            }
        }
        return shown;
    }

    private static View layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

}
