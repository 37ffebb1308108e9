/*
 * Exercises the story-writing jobs of a signed-in user against a backend stub that is started once
 * with one account and keeps its files under STATE. Before each test, bindServiceAndSignIn binds
 * the service, signs in and syncs the config, which brings the drawer's menu. writeStory drives
 * the gallery pick, the snap editor and the title and text fields, handing each activity result
 * back by hand because Robolectric records started activities instead of running them. The first
 * test sends the story, runs the upload service itself, and checks the local draft rows, the
 * stub's stored upload and the "My Stories" list. The second finds the draft in the Drafts list
 * and deletes it through its confirm dialog.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AttachmentDB;
import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.provider.StoryProvider;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.EditorActivity;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The citizen-journalism jobs against the backend stub (stubs/backend.py with stubs/backend_story.py),
 * from the signed-in drawer: a story written with a photo is uploaded and published, "My
 * Stories" lists it, the drafts list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryJobsTest {

    /**
     * Passed to the stub and read back by the test: the stub's "uploads" subdirectory under it
     * holds the files the upload endpoint received.
     */
    private static final File STATE = new File("target/stubs/backend-story-test");
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The account given to the stub here is the one each test signs in with in
        // bindServiceAndSignIn.
        backend = BackendStub.start(STATE.getPath(), "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindServiceAndSignIn() throws Exception {
        // Runs before every test, so each test signs in again against the same stub process.
        BackendStub.bindService();
        BackendStub.login("ana@corp.example", "secret1");
        // The account sync a signed-in start runs (SyncAdapter ALL) brings the server's config and menu.
        BackendStub.request(SyncAdapter.SyncType.CONFIG, new Bundle());
    }

    /** A photo as the camera leaves it on the device. */
    private static File takePhoto(String name) throws Exception {
        // A 640 x 480 single-colour bitmap written as a JPEG at quality 90 into the app's files
        // directory; calling it again with the same name overwrites the file.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The drawer's entry picked on the signed-in main screen. */
    private static void pick(BloggerActivity main, int menuId) {
        // performIdentifierAction returns false when the menu has no item with that id, so a
        // drawer entry missing from the synced menu fails here with the id in the message; idle()
        // then runs the fragment change the pick posted.
        assertTrue("the drawer offers " + menuId, main.navigationView.getMenu().performIdentifierAction(menuId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drawer "Write a story": a photo from the gallery (through the snap editor), then title and text. */
    private static BlogPostFragment writeStory(BloggerActivity main, String title, String text, File photo) throws Exception {
        pick(main, 1303);
        BlogPostFragment editor = (BlogPostFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The click only records a start-for-result; the next two lines stand in for the gallery
        // by answering it with the photo's file URI.
        editor.galleryButton.performClick();
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Receiving the gallery result makes the screen start the snap editor for result, which is
        // built here from that recorded intent.
        Intent snap = shadowOf(main).getNextStartedActivityForResult().intent;
        EditorActivity snapEditor = Robolectric.buildActivity(EditorActivity.class, snap).setup().get();
        snapEditor.findViewById(R.id.send_image_button).performClick();
        // Waits up to 50 rounds of 100 ms (about 5 s) for the snap editor to finish after sending
        // the image.
        for (int i = 0; i < 50 && !snapEditor.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hands the editor's own result code and intent back to the main screen, as the system
        // would on finish.
        shadowOf(main).receiveResult(snap, shadowOf(snapEditor).getResultCode(), shadowOf(snapEditor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Checked before typing, so a photo step that went wrong fails here instead of leading to
        // a story without its photo.
        assertEquals(View.VISIBLE, editor.titleInput.getVisibility());
        editor.titleInput.setText(title);
        editor.contentInput.setText(text);
        return editor;
    }

    @Test
    public void storyWrittenWithAPhotoIsPublishedAndListedUnderMyStories() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        BlogPostFragment editor = writeStory(main, "Metro queues grow at rush hour", "Long queues formed at the gates.",
                takePhoto("queue.jpg"));
        // Read before sending; the draft and attachment rows are looked up by this unique_key once
        // the upload has run.
        String key = editor.draftKey;
        shadowOf(main).clickMenuItem(R.id.menu_send);
        // The editor hands the story to UploadAttachmentService (run here as the system would).
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started first, so recorded starts are skipped until the
        // upload service's intent turns up.
        while (!UploadAttachmentService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Calling onHandleIntent directly runs the upload on the test thread, so everything after
        // this line sees its finished result without polling.
        Robolectric.buildService(UploadAttachmentService.class, upload).create().get().onHandleIntent(upload);

        // UploadResponseHandler removes the published draft and its attachment rows.
        assertEquals(0, count(BlogProvider.contentUri, key));
        assertEquals(0, count(AttachmentDB.contentUri, key));
        // The photo reached the upload endpoint as a JPEG.
        File[] uploads = new File(STATE, "uploads").listFiles((dir, name) -> name.endsWith(".jpg"));
        assertNotNull("the stub stored an upload", uploads);
        assertEquals(1, uploads.length);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(uploads[0])) {
            assertEquals(2, in.read(head));
        }
        // FF D8 is the JPEG start-of-image marker, so the stored file starts as a JPEG file does.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);

        // Drawer "My Stories": the server's list of the user's stories shows it (BlogAdapter shows
        // a story's abstract, the story text without its markup).
        pick(main, 1302);
        ProductFragment stories = (ProductFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<String> shown = waitForTexts(stories.recyclerView, "Long queues formed at the gates.", true);
        System.out.println("My stories shows: " + shown);
        assertTrue(shown.contains("Long queues formed at the gates."));
        // Exactly one story row with this headline means the published story was stored once, not
        // duplicated by the list refresh.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(StoryProvider.CONTENT_URI, null, "mobile_headline = ?",
                        new String[] { "Metro queues grow at rush hour" }, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Number of rows under the URI whose unique_key equals the draft key; zero means the rows are
     * gone.
     */
    private static int count(Uri uri, String key) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, "unique_key = ? ", new String[] { key }, null)) {
            return c.getCount();
        }
    }

    @Test
    public void draftShowsAndDeleteRemovesIt() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        String key = writeStory(main, "Flower show opens", "Tulips everywhere.", takePhoto("tulips.jpg")).draftKey;
        // Leaving the editor for the drawer's "Drafts" keeps the story as a draft.
        pick(main, 1355);
        BlogDraftsFragment drafts = (BlogDraftsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<String> shown = waitForTexts(drafts.recyclerView, "Flower show opens", true);
        System.out.println("Drafts list shows: " + shown);
        assertTrue(shown.contains("Flower show opens"));

        // The first laid-out row, taken as the draft's row since this test writes a single draft.
        View row = drafts.recyclerView.getChildAt(0);
        row.findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete button shows a confirm dialog; ShadowDialog hands back the most recently
        // shown one so its positive button can be pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With present false the wait ends as soon as the title has left the list.
        shown = waitForTexts(drafts.recyclerView, "Flower show opens", false);
        assertEquals(0, count(BlogProvider.contentUri, key));
        assertFalse(shown.contains("Flower show opens"));
    }

    /**
     * Up to 30 rounds, each sleeping 100 ms and advancing the looper by 300 ms (about 3 s of real
     * time), stopping once the text's presence matches the wanted value; the last snapshot comes
     * back either way.
     */
    private static List<String> waitForTexts(View list, String text, boolean present) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            shown.clear();
            collectTexts(layout(list), shown);
            if (shown.contains(text) == present) {
                break;
            }
        }
        return shown;
    }

    /**
     * Lays the list out at an exact 1080 x 2000 px so its rows are bound and measured before their
     * texts are read.
     */
    private static View layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /**
     * Depth-first walk that skips INVISIBLE and GONE subtrees and adds each non-empty TextView
     * text in tree order.
     */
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
