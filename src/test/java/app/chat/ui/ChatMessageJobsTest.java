/*
 * End-to-end tests of the conversation screen's message jobs, run under Robolectric against a
 * backend stub process that is started once for the whole class. Each test has ANA create its own
 * group with BO, opens ChatActivity, and drives the real views. Because Robolectric only records
 * started services, runStartedServices then runs the queued send and attachment jobs on the test
 * thread. To play the other member, onOtherPhone wipes the local message store, logs in as that
 * member and relists, and openAndLoad polls until the server's messages arrive. Results are
 * checked on ChatMessageProvider rows, on the adapters and on the started intents.
 */
package app.chat.ui;

import static app.BackendStub.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.BackendStub;
import app.ui.adapter.ContactSuggestionAdapter;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.service.ChatAttachService;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.ui.ChatUploadImagePreview;
import com.jallenor.android.journalism.ui.ChatForwardActivity;
import com.jallenor.android.journalism.ui.MessageDetailActivity;
import com.jallenor.android.journalism.ui.starredActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The conversation screen's message jobs against the backend stub (stubs/backend_chat.py). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMessageJobsTest {

    /**
     * Each account's password is the part after the colon in the credentials passed to
     * BackendStub.start; login picks it by comparing against ANA.
     */
    private static final String ANA = "ana@corp.example";
    private static final String BO = "bo@corp.example";
    /**
     * Shared by every test and never reset between them, so conversations from earlier tests stay
     * on the stub; each test therefore uses its own group name.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The stub's data directory is also read by fileOverTheUploadLimitIsRefusedAndRemoved,
        // which looks in its chat_uploads folder.
        backend = BackendStub.start("target/stubs/backend-chatmsg-test", ANA + ":secret1", BO + ":secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // Blocks until the process has exited, so the stub is gone before the class finishes.
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Runs before each test, so every test starts with the service bound again.
        BackendStub.bindService();
    }

    private static void login(String email) throws Exception {
        // Any address other than ANA gets BO's password, so only the two accounts registered in
        // startBackend can sign in.
        BackendStub.login(email, email.equals(ANA) ? "secret1" : "secret2");
    }

    /** Ana's group with Bo, as the Conversations page creates it (ConvListTask "addUser"), then listed. */
    private static String group(String name) throws Exception {
        // The group is always created while signed in as ANA, and the session is left as ANA for
        // the caller.
        login(ANA);
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", BO);
        // doInBackground is called directly on the test thread, so the response is there
        // synchronously; its email field carries the new conversation's id, which group returns.
        ServerResponse created = new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras);
        assertTrue(created.success);
        // Listing afterwards stores the new conversation locally, so the screen opened next finds
        // it.
        listConversations();
        return created.email;
    }

    private static void listConversations() {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);
        bundle.putLong("LAST_SYNC_TIME", -1L);
        // Run synchronously like the create call, so the local conversation list is up to date
        // when this returns.
        new PreviewScreenOwner().new ConvListTask().doInBackground(bundle);
    }

    /** The conversation screen as the chat list opens it (ConversationListFragment.openConversation). */
    private static ChatActivity open(String cid, String name) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", name);
        open.putExtra("admin", 1);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        // setup() takes the activity through create, start, resume and visible before the looper
        // is idled.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Lets the work the screen posted while opening run before the caller touches its views.
        idle(1);
        return activity;
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every task due in that span, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the services the screen started (ChatMessageSendService, ChatAttachService) as Android would. */
    private static int runStartedServices(Activity activity) {
        int ran = 0;
        // Each getNextStartedService call removes the intent it returns, so the loop drains the
        // queue; a service started by a handled job is picked up by the next call.
        for (Intent started = shadowOf(activity.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(activity.getApplication()).getNextStartedService()) {
            String name = started.getComponent().getClassName();
            if (ChatMessageSendService.class.getName().equals(name)) {
                // onHandleIntent is called directly, so the job has finished, including its
                // backend calls, before the loop continues.
                Robolectric.buildIntentService(ChatMessageSendService.class, started).create().get().onHandleIntent(started);
                ran++;
            } else if (ChatAttachService.class.getName().equals(name)) {
                Robolectric.buildIntentService(ChatAttachService.class, started).create().get().onHandleIntent(started);
                ran++;
            }
        }
        // Intents for other services are dropped without running and are not counted, so callers
        // can assert that exactly one job ran.
        return ran;
    }

    /**
     * Every column, no sort order; callers close the cursor with try-with-resources.
     */
    private static Cursor query(String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(ChatMessageProvider.contentUri, null, selection, args, null);
    }

    /** The other member's phone: signed in as him, with none of this phone's messages stored. */
    private static void onOtherPhone(String email) throws Exception {
        // A null selection deletes every stored message on this emulated phone, so anything that
        // shows later must have come from the server.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ChatMessageProvider.contentUri, null, null);
        login(email);
        // Relisting as the new member stores the conversation again before a screen opens it.
        listConversations();
        // The chat screen loads "time < now" in whole seconds, so the messages must be a second old.
        Thread.sleep(1100);
    }

    /** Types a text and taps send; the send service runs. */
    private static void say(ChatActivity activity, String text) {
        activity.chatFragment.messageInput.setText(text);
        // The click only queues work; the idle lets it start the send service.
        activity.findViewById(R.id.send_button).performClick();
        idle(1);
        // Requires exactly one job per message typed, so a second queued job fails the test.
        assertEquals(1, runStartedServices(activity));
    }

    /** Opens the screen on the other phone and waits until the list shows the server's messages. */
    private static ChatActivity openAndLoad(String cid, String name, int messages) throws Exception {
        ChatActivity activity = open(cid, name);
        // Polls at most 50 times, each a 100 ms real sleep for the stub's network work plus a
        // second of looper time; it then returns even if fewer items loaded, and the caller's own
        // asserts catch that.
        for (int i = 0; i < 50 && activity.chatFragment.messageAdapter.getItemCount() < messages; i++) {
            Thread.sleep(100);
            idle(1);
        }
        return activity;
    }

    /** Long-presses the message showing text (MessageClickListener, the list's touch handler) and picks a CAB action. */
    private static void act(ChatFragment chat, String text, int action) {
        int position = -1;
        // getMessageId is compared with the message text, and the loop stops at the first match,
        // so the earliest matching item is the one long-pressed.
        for (int i = 0; i < chat.messageAdapter.messages.size() && position < 0; i++) {
            if (text.equals(chat.messageAdapter.messages.get(i).getMessageId())) {
                position = i;
            }
        }
        assertTrue("the list shows " + text, position >= 0);
        // A null view with the adapter position starts the action mode as a long press would.
        new MessageClickListener(chat).onItemLongClick(null, position);
        android.view.MenuItem item = chat.actionMode.getMenu().findItem(action);
        // Fails the test if the action is hidden for this message, rather than clicking an item
        // the bar does not show.
        assertTrue(item.isVisible());
        // The callback is invoked directly with the item, as a tap on the bar would.
        chat.actionModeCallback.onActionItemClicked(chat.actionMode, item);
        idle(1);
    }

    private static List<String> shown(ChatFragment chat) {
        List<String> texts = new ArrayList<>();
        for (com.jallenor.android.journalism.model.Message message : chat.messageAdapter.messages) {
            // The same value act matches against, in adapter order.
            texts.add(message.getMessageId());
        }
        return texts;
    }

    private static void confirm() {
        // The first idle lets the dialog show; the cast fails if the latest dialog is not an
        // AppCompat AlertDialog.
        idle(1);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by the positive button run before the caller checks rows.
        idle(1);
    }

    /** A photo in the gallery. */
    private static File photo(String name) throws Exception {
        // A solid 320 by 240 image saved as a JPEG at quality 90; tests compare the file's bytes
        // and length with what arrives.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void photoIsUploadedSentAndDownloadedByTheOtherMember() throws Exception {
        String cid = group("Photo desk");
        File photo = photo("flood.jpg");
        ChatActivity ana = open(cid, "Photo desk");
        ChatFragment chat = ana.chatFragment;
        // Attach, gallery; the gallery's answer comes back as request 1; then the preview's send button.
        ana.findViewById(R.id.conv_attach).performClick();
        ana.findViewById(R.id.imgv_ic_gallery).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ana).getNextStartedActivity().getAction());
        // The chooser never answers under Robolectric, so its result is fed straight to the
        // fragment with request code 1 and the file's Uri.
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        chat.replyInput.setText("Flooded underpass");
        ana.findViewById(R.id.send_button_preview).performClick();
        // The preview's send button queues one job, which uploads the photo and posts the message.
        assertEquals(1, runStartedServices(ana));
        try (Cursor row = query("convid=?", cid)) {
            assertTrue(row.moveToFirst());
            // After that job the sender's row is sent (Y) and flagged as carrying an attachment.
            assertEquals("Y", row.getString(row.getColumnIndex("send_status")));
            assertEquals(1, row.getInt(row.getColumnIndex("attachment")));
        }

        onOtherPhone(BO);
        // BO's list must show at least the one message, polled until it loads.
        ChatActivity bo = openAndLoad(cid, "Photo desk", 1);
        try (Cursor row = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue("Bo's list has Ana's photo", row.moveToFirst());
            assertEquals("Flooded underpass", row.getString(row.getColumnIndex("mtext")));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex("attachment_type")));
        }
        // The row's binding starts ChatAttachService; its download lands in the media folder.
        assertEquals(1, runStartedServices(bo));
        String path;
        try (Cursor row = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue(row.moveToFirst());
            // Filled in by the download job, not by the message sync.
            path = row.getString(row.getColumnIndex("local_attachment_path"));
        }
        assertNotNull(path);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(path.replace("file://", "")).toPath()));

        // Tapping the downloaded photo opens it in the viewer.
        idle(1);
        View image = null;
        // Takes the first laid-out row that has an image view; the loop stops as soon as one is
        // found.
        for (int i = 0; i < bo.chatFragment.messageList.getChildCount() && image == null; i++) {
            image = bo.chatFragment.messageList.getChildAt(i).findViewById(com.google.android.material.R.id.image);
        }
        assertNotNull("the photo shows in the list", image);
        image.performClick();
        Intent viewer = shadowOf(bo).getNextStartedActivity();
        assertEquals(ChatUploadImagePreview.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given the same local path the download stored.
        assertEquals(path, viewer.getStringExtra("data"));
    }

    @Test
    public void voiceMessageIsRecordedUploadedAndReachesTheOtherMember() throws Exception {
        String cid = group("Voice desk");
        ChatActivity ana = open(cid, "Voice desk");
        // Granted before the tap, so the screen opens the recorder instead of asking for the
        // permission.
        shadowOf(ana.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With nothing typed the send button is the microphone: it opens RecordAudioDialog.
        ana.findViewById(R.id.send_button).performClick();
        idle(1);
        // The recorder is a dialog fragment added under the tag dialog.
        RecordAudioDialog recorder = (RecordAudioDialog) ana.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull("the recorder opens", recorder);
        View dialog = recorder.getView();
        dialog.findViewById(R.id.recorder).performClick();
        // Robolectric's MediaRecorder writes nothing: the clip the microphone would have given.
        byte[] clip = new byte[4096];
        // Seeded, so the clip's content is the same on every run.
        new Random(8).nextBytes(clip);
        // Written between the two taps of the recorder button, so the file exists with known
        // content when okBtn hands it on.
        Files.write(new File(recorder.filePath).toPath(), clip);
        dialog.findViewById(R.id.recorder).performClick();
        dialog.findViewById(R.id.okBtn).performClick();
        idle(1);
        // The one job queued by okBtn uploads the clip and posts the message.
        assertEquals(1, runStartedServices(ana));

        onOtherPhone(BO);
        ChatActivity bo = openAndLoad(cid, "Voice desk", 1);
        try (Cursor row = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue("Bo's list has Ana's voice message", row.moveToFirst());
            // The server stores audio3gp as the text of a voice message; the size column must
            // equal the 4096 bytes written.
            assertEquals("audio3gp", row.getString(row.getColumnIndex("mtext")));
            assertTrue(row.getString(row.getColumnIndex("attachment_type")).startsWith("audio/"));
            assertEquals(String.valueOf(clip.length), row.getString(row.getColumnIndex("attachment_size")));
        }
    }

    @Test
    public void replyCarriesTheQuotedMessageToTheOtherMember() throws Exception {
        String cid = group("Reply desk");
        ChatActivity ana = open(cid, "Reply desk");
        say(ana, "Deadline at six");
        // The reply action marks the first message as quoted, so the next text sent is a reply to
        // it.
        act(ana.chatFragment, "Deadline at six", R.id.action_reply);
        say(ana, "Moved to seven");

        onOtherPhone(BO);
        openAndLoad(cid, "Reply desk", 2);
        String quoted;
        try (Cursor row = query("convid=? AND mtext=?", cid, "Deadline at six")) {
            assertTrue(row.moveToFirst());
            // On BO's phone ids come from the server, so the quoted id is read back from his copy
            // of the first message.
            quoted = row.getString(row.getColumnIndex("messageid"));
        }
        try (Cursor row = query("convid=? AND mtext=?", cid, "Moved to seven")) {
            assertTrue(row.moveToFirst());
            // The reply's replymsgid must name that id, which shows the quote travelled through
            // the server.
            assertEquals(quoted, row.getString(row.getColumnIndex("replymsgid")));
        }
    }

    @Test
    public void mentionPicksAMemberAndSendsHisAddress() throws Exception {
        String cid = group("Mention desk");
        ChatActivity ana = open(cid, "Mention desk");
        ChatFragment chat = ana.chatFragment;
        chat.messageInput.setText("Thanks ");
        // Thanks plus a space is 7 characters, so the at sign is inserted at the end of the text,
        // where the cursor is.
        chat.messageInput.setSelection(7);
        chat.messageInput.getText().insert(7, "@");
        // The member suggestions appear in the fragment's attachment list.
        androidx.recyclerview.widget.RecyclerView suggestions = chat.attachmentList;
        // Polls until an adapter is set and at least one row is laid out, at most 50 rounds.
        for (int i = 0; i < 50 && (suggestions.getAdapter() == null || suggestions.getChildCount() == 0); i++) {
            Thread.sleep(100);
            idle(1);
        }
        // Bo is among the suggested members (MentionLoadTask reads the members GET_CONV_MEM_COUNT stored).
        int bo = -1;
        ContactSuggestionAdapter adapter = (ContactSuggestionAdapter) suggestions.getAdapter();
        // Scans the filtered items; if BO appeared twice, the last position found would be used.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (BO.equals(adapter.filteredItems.get(i).profileId)) {
                bo = i;
            }
        }
        assertTrue("Bo is suggested", bo >= 0);
        // The adapter position is used as a child index, which holds only while the list shows its
        // rows from the top.
        suggestions.getChildAt(bo).findViewById(R.id.rl_root).performClick();
        String shown = chat.messageInput.getText().toString();
        // The input shows a mention form that does not contain BO's address.
        assertTrue(shown, shown.startsWith("Thanks @") && !shown.contains(BO));
        ana.findViewById(R.id.send_button).performClick();
        idle(1);
        assertEquals(1, runStartedServices(ana));

        onOtherPhone(BO);
        openAndLoad(cid, "Mention desk", 1);
        try (Cursor row = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue(row.moveToFirst());
            // The text stored on BO's phone carries his full address after the at sign, so sending
            // swaps the address in for the shown mention.
            assertEquals("Thanks @" + BO, row.getString(row.getColumnIndex("mtext")).trim());
        }
    }

    @Test
    public void typedLinkShowsAPreviewThatIsSentWithTheMessage() throws Exception {
        String cid = group("Link desk");
        ChatActivity ana = open(cid, "Link desk");
        ChatFragment chat = ana.chatFragment;
        String link = "http://127.0.0.1:8701/news/1000-city-council-approves-new-metro-line-to-the-airport.htm";
        chat.messageInput.setText("Read " + link);
        // Waits until attachmentUploader is set, at most 50 rounds, before checking the preview.
        for (int i = 0; i < 50 && chat.attachmentUploader == null; i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertEquals(View.VISIBLE, chat.attachmentContainer.getVisibility());
        String title = "City council approves new metro line to the airport";
        // The preview's title must be the page title the link yields.
        assertEquals(title, chat.titleText.getText().toString());
        ana.findViewById(R.id.send_button).performClick();
        idle(1);
        assertEquals(1, runStartedServices(ana));

        onOtherPhone(BO);
        openAndLoad(cid, "Link desk", 1);
        try (Cursor row = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue(row.moveToFirst());
            // The link and its title travel in the url and url_title columns, not only in the
            // message text.
            assertEquals(link, row.getString(row.getColumnIndex("url")));
            assertEquals(title, row.getString(row.getColumnIndex("url_title")));
        }
    }

    @Test
    public void starredMessageIsListedAndUnstarredThere() throws Exception {
        String cid = group("Star desk");
        ChatActivity ana = open(cid, "Star desk");
        say(ana, "Keep this one");
        say(ana, "Not this one");
        // Stars only the first of the two messages; the second must stay out of the starred list.
        act(ana.chatFragment, "Keep this one", R.id.action_starred);
        try (Cursor row = query("convid=? AND mtext=?", cid, "Keep this one")) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndex("starred")));
        }

        // Opened without extras, so it builds its list from what is stored on this phone.
        starredActivity list = Robolectric.buildActivity(starredActivity.class).setup().get();
        for (int i = 0; i < 30 && list.fragment.messages.isEmpty(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        // Exactly one entry: the unstarred message must not be listed.
        assertEquals(1, list.fragment.messages.size());
        assertEquals("Keep this one", list.fragment.messages.get(0).getMessageId());
        // In this list getTime holds the conversation's name.
        assertEquals("Star desk", list.fragment.messages.get(0).getTime());

        // Long press, then the star in the selection bar removes it from the list.
        list.fragment.listView.getOnItemLongClickListener().onItemLongClick(list.fragment.listView, null, 0, 0);
        // A fresh SelectionCallback is used with the fragment's action mode; tapping the star on a
        // starred message unstars it.
        list.fragment.new SelectionCallback().onActionItemClicked(list.fragment.mActionMode,
                list.fragment.mActionMode.getMenu().findItem(R.id.action_starred));
        // Polls until the list is empty, at most 30 rounds.
        for (int i = 0; i < 30 && !list.fragment.messages.isEmpty(); i++) {
            Thread.sleep(100);
            idle(1);
        }
        assertTrue(list.fragment.messages.isEmpty());
    }

    @Test
    public void deleteHidesOneMessageAndClearChatHidesTheRest() throws Exception {
        String cid = group("Delete desk");
        ChatActivity ana = open(cid, "Delete desk");
        say(ana, "Typo here");
        say(ana, "Fixed text");
        act(ana.chatFragment, "Typo here", R.id.action_delete);
        confirm();
        // The confirmed delete removes only the long-pressed message from the screen.
        assertEquals(List.of("Fixed text"), shown(ana.chatFragment));
        // Rows are kept and hidden with visible set to N, so the test counts rows that are not
        // hidden instead of all rows.
        try (Cursor row = query("convid=? AND visible!=?", cid, "N")) {
            assertEquals(1, row.getCount());
        }

        // Clear chat comes from the screen's options menu, not from the selection bar.
        shadowOf(ana).clickMenuItem(R.id.action_clearChat);
        confirm();
        try (Cursor row = query("convid=? AND visible!=?", cid, "N")) {
            // After clearing, no row of this conversation stays visible.
            assertEquals(0, row.getCount());
        }
        idle(1);
        // The extra idle lets the list refresh from the store before it is checked.
        assertTrue(shown(ana.chatFragment).isEmpty());
    }

    @Test
    public void messageInfoShowsWhoReadTheMessage() throws Exception {
        String cid = group("Info desk");
        ChatActivity ana = open(cid, "Info desk");
        say(ana, "Please confirm");

        // Bo opens the conversation: his phone reports the message delivered and read.
        onOtherPhone(BO);
        openAndLoad(cid, "Info desk", 1);
        // A fixed wait of 30 rounds, about three seconds of real time, gives BO's phone time to
        // report the message delivered and read.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            idle(1);
        }

        // Switching back wipes BO's store and signs in as ANA again, so the reopened screen loads
        // the message with its read state from the server.
        onOtherPhone(ANA);
        ana = openAndLoad(cid, "Info desk", 1);
        act(ana.chatFragment, "Please confirm", R.id.action_info);
        Intent info = shadowOf(ana).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), info.getComponent().getClassName());
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, info).setup().get();
        List<String> readBy = new ArrayList<>();
        boolean reading = false;
        // Items follow their heading, so the flag is set at the Read by heading and cleared at the
        // next one; only details between them are collected.
        for (app.chat.message.InfoItem item : detail.infoItems) {
            if (item.type == app.chat.message.InfoType.INFO_HEADING) {
                reading = "Read by".equals(item.heading);
            } else if (reading && item.type == app.chat.message.InfoType.INFO_DETAIL) {
                readBy.add(item.text);
            }
        }
        // BO alone must be listed as a reader.
        assertEquals(List.of(BO), readBy);
    }

    @Test
    public void messageInfoOpensForAJustSentCurlFile() throws Exception {
        String cid = group("Code desk");
        ChatActivity ana = open(cid, "Code desk");
        // A Curl source file (text/vnd.curl) picked from the file chooser is sent as it is.
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ticker.curl");
        // Any small file with a known extension serves; its text is irrelevant to the test.
        Files.write(source.toPath(), "{curl 8.0 applet}\n".getBytes());
        ana.findViewById(R.id.conv_attach).performClick();
        ana.findViewById(R.id.imgv_ic_gallery).performClick();
        shadowOf(ana).getNextStartedActivity();
        // Fed back as the chooser's answer with the same request code as the gallery pick.
        ana.chatFragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        idle(1);
        // One job sends the file as it is.
        assertEquals(1, runStartedServices(ana));
        idle(1);

        // A file message has empty text, so the empty string selects it in act.
        act(ana.chatFragment, "", R.id.action_info);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(ana).getNextStartedActivity()).setup().get();
        idle(1);
        View row = detail.messageInfoList.getChildAt(0);
        // The detail list's first row is the message itself, named You for the sender's own
        // message.
        assertEquals("the message row shows the user's message", "You",
                ((android.widget.TextView) row.findViewById(R.id.username)).getText().toString());
    }

    /** Taps the row of the forward list showing name. */
    private static void pick(ChatForwardActivity picker, String name) {
        androidx.recyclerview.widget.RecyclerView list = picker.forwardFragment.recyclerView;
        // Finds the item by name, scrolls to it so its row is laid out, then clicks the row bound
        // to that item.
        for (int i = 0; i < picker.forwardFragment.items.size(); i++) {
            if (name.equals(picker.forwardFragment.items.get(i).name)) {
                list.scrollToPosition(i);
                idle(1);
                for (int c = 0; c < list.getChildCount(); c++) {
                    View root = list.getChildAt(c).findViewById(R.id.relative_id);
                    // The row is matched by identity of its tag with the item, not by text.
                    if (root != null && root.getTag() == picker.forwardFragment.items.get(i)) {
                        root.performClick();
                        idle(1);
                        return;
                    }
                }
            }
        }
        // Reached when no item has that name or its row was not laid out after scrolling.
        throw new AssertionError(name + " is not in the forward list");
    }

    @Test
    public void forwardGoesToAtMostFiveConversations() throws Exception {
        String source = group("Desk 0");
        List<String> targets = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Six target groups besides the source; each group call relists, so all seven are
            // known locally.
            targets.add(group("Desk " + i));
        }
        ChatActivity ana = open(source, "Desk 0");
        say(ana, "Road closed");
        act(ana.chatFragment, "Road closed", R.id.action_forward);
        Intent forward = shadowOf(ana).getNextStartedActivity();
        ChatForwardActivity picker = Robolectric.buildActivity(ChatForwardActivity.class, forward).setup().get();
        idle(1);
        for (int i = 1; i <= 5; i++) {
            pick(picker, "Desk " + i);
        }
        // A sixth target is refused with the limit message.
        pick(picker, "Desk 6");
        // The sixth pick must not be added, so five remain selected.
        assertEquals(5, picker.forwardFragment.adapter.selected.size());
        android.app.Dialog limit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(ana.getString(R.string.msg_max_forward_limit),
                ((android.widget.TextView) limit.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the send button can be clicked.
        limit.dismiss();

        picker.findViewById(R.id.send_img_btn).performClick();
        // The picker's result intent is fed to the fragment with request code 456, as its answer
        // would arrive.
        ana.chatFragment.onActivityResult(456, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle(1);
        // The count is not checked, since one send job is expected for each chosen conversation.
        runStartedServices(ana);

        // On Bo's phone the forwarded text is in the five chosen conversations only.
        onOtherPhone(BO);
        for (String cid : targets) {
            Bundle list = new Bundle();
            list.putString("cid", cid);
            // Fetches each target's messages into BO's store through the sync request, without
            // opening a screen.
            assertTrue(request(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW, list).success);
        }
        List<String> got = new ArrayList<>();
        // Every copy of the text outside the source conversation, one row per target it reached.
        try (Cursor row = query("mtext=? AND sender=? AND convid!=?", "Road closed", ANA, source)) {
            while (row.moveToNext()) {
                got.add(row.getString(row.getColumnIndex("convid")));
            }
        }
        Collections.sort(got);
        List<String> five = new ArrayList<>(targets.subList(0, 5));
        // Both lists are sorted so the order in which messages arrive does not matter; the first
        // five targets are Desk 1 to Desk 5.
        Collections.sort(five);
        assertEquals(five, got);
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first and pre-order: the view itself is checked before its children, and the first
        // match is returned; null if none matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void photoSharedFromAnotherAppIsSentToThePickedConversation() throws Exception {
        String cid = group("Share desk");
        File photo = photo("shared.jpg");
        // A share from another app carries the photo's Uri in EXTRA_STREAM with an image type.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // Addressed straight to the activity, without intent resolution.
        share.setClass(RuntimeEnvironment.getApplication(), com.jallenor.android.journalism.ui.BloggerActivity.class);
        com.jallenor.android.journalism.ui.BloggerActivity host =
                Robolectric.buildActivity(com.jallenor.android.journalism.ui.BloggerActivity.class, share).setup().get();
        // The conversations page opens to pick where the photo goes; tap "Share desk".
        View row = null;
        // Polls at most 50 rounds, each time searching the window for its first RecyclerView,
        // whose rows carry their Conversation under the conv_title tag key.
        for (int i = 0; i < 50 && row == null; i++) {
            Thread.sleep(100);
            idle(1);
            androidx.recyclerview.widget.RecyclerView list = find(host.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
            for (int c = 0; list != null && c < list.getChildCount(); c++) {
                Object tag = list.getChildAt(c).getTag(R.id.conv_title);
                if (tag instanceof app.chat.message.Conversation && "Share desk".equals(((app.chat.message.Conversation) tag).name)) {
                    row = list.getChildAt(c);
                }
            }
        }
        assertNotNull("the conversations page lists Share desk", row);
        row.performClick();
        Intent chat = shadowOf(host).getNextStartedActivity();
        // Skips any other activities started on the way; chat ends null if no conversation screen
        // was started.
        while (chat != null && !ChatActivity.class.getName().equals(chat.getComponent().getClassName())) {
            chat = shadowOf(host).getNextStartedActivity();
        }
        assertNotNull("the picked conversation opens", chat);
        // The conversation screen is built from that intent, which carries the shared photo, so
        // opening it queues the send.
        ChatActivity ana = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        idle(1);
        assertEquals(1, runStartedServices(ana));

        onOtherPhone(BO);
        openAndLoad(cid, "Share desk", 1);
        try (Cursor row2 = query("convid=? AND sender=?", cid, ANA)) {
            assertTrue("Bo's list has the shared photo", row2.moveToFirst());
            assertEquals("image/jpeg", row2.getString(row2.getColumnIndex("attachment_type")));
            // The size stored on BO's phone equals the original file's length.
            assertEquals(String.valueOf(photo.length()), row2.getString(row2.getColumnIndex("attachment_size")));
        }
    }

    @Test
    public void textIsPostedWhileFewerThanFiveAttemptsFailed() throws Exception {
        String cid = group("Retry desk");
        ChatActivity ana = open(cid, "Retry desk");
        ana.chatFragment.messageInput.setText("Try again");
        ana.findViewById(R.id.send_button).performClick();
        // No job is run yet, so the message row stays unsent.
        idle(1);
        // As five failed attempts leave the row: still unsent, retry_count 5. The service skips it.
        android.content.ContentValues failed = new android.content.ContentValues();
        failed.put("retry_count", 5);
        // Sets retry_count on every row of this conversation.
        RuntimeEnvironment.getApplication().getContentResolver().update(ChatMessageProvider.contentUri, failed, "convid=?", new String[] {cid});
        // Runs the job queued by the tap; with the row at five failures it must stay unsent (N).
        runStartedServices(ana);
        try (Cursor row = query("convid=?", cid)) {
            assertTrue(row.moveToFirst());
            assertEquals("N", row.getString(row.getColumnIndex("send_status")));
        }
        // After four failures it is posted.
        failed.put("retry_count", 4);
        RuntimeEnvironment.getApplication().getContentResolver().update(ChatMessageProvider.contentUri, failed, "convid=?", new String[] {cid});
        // Nothing queued another job, so the send intent is built by hand with the action
        // conv_send_msg.
        Intent send = new Intent(ana, ChatMessageSendService.class).setAction("conv_send_msg");
        Robolectric.buildIntentService(ChatMessageSendService.class, send).create().get().onHandleIntent(send);
        try (Cursor row = query("convid=?", cid)) {
            assertTrue(row.moveToFirst());
            // Four failures is below the limit, so the same row is now posted.
            assertEquals("Y", row.getString(row.getColumnIndex("send_status")));
        }
    }

    @Test
    public void fileOverTheUploadLimitIsRefusedAndRemoved() throws Exception {
        String cid = group("Limit desk");
        ChatActivity ana = open(cid, "Limit desk");
        // The server's config limit, in megabytes (SettingsJsonParser stores it as max_upload_size).
        com.jallenor.androidlib.RediffApplication.appHelper.setInt("max_upload_size", 1);
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "long.m4a");
        // 1024 times 1024 plus one byte, one byte over the limit.
        Files.write(clip.toPath(), new byte[1024 * 1024 + 1]);
        // RecordAudioDialog's answer.
        ana.chatFragment.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra("audioFile", clip.getPath()));
        // The one job runs and refuses the file instead of uploading it.
        assertEquals(1, runStartedServices(ana));
        idle(1);
        try (Cursor row = query("convid=? AND visible!=?", cid, "N")) {
            assertEquals("the refused message is removed", 0, row.getCount());
        }
        assertTrue(shown(ana.chatFragment).isEmpty());
        // listFiles returns null when the uploads folder does not exist, which the assertion
        // accepts as nothing uploaded.
        File[] stored = new File("target/stubs/backend-chatmsg-test/chat_uploads").listFiles((dir, name) -> name.endsWith("long.m4a"));
        assertTrue("nothing reached the upload", stored == null || stored.length == 0);
    }

    @Test
    public void textOfAMemberMadeReadOnlyIsMarkedNotSent() throws Exception {
        String cid = group("Notice desk");
        // BO's store is wiped and he is signed in before his screen opens, so the chat is open on
        // his phone.
        onOtherPhone(BO);
        ChatActivity bo = open(cid, "Notice desk");
        // While Bo has the chat open, Ana (the admin) takes his write access (the member list's toggle).
        login(ANA);
        Bundle readOnly = new Bundle();
        readOnly.putString("cid", cid);
        readOnly.putString("user", BO);
        readOnly.putString("privtype", "RW");
        readOnly.putString("privvalue", "RO");
        // Changes BO's RW privilege to RO on the server.
        assertTrue(request(SyncAdapter.SyncType.CONV_EDIT_USER, readOnly).success);
        // Signs in as BO again so the message that follows goes out from his account.
        login(BO);

        say(bo, "Can I still post here?");
        try (Cursor row = query("convid=?", cid)) {
            assertTrue(row.moveToFirst());
            // The server's refusal marks the row NA rather than leaving it unsent.
            assertEquals("the refused message is marked failed", "NA", row.getString(row.getColumnIndex("send_status")));
        }
        // Coming back to the chat, the message shows as not sent.
        Thread.sleep(1100);
        bo = openAndLoad(cid, "Notice desk", 1);
        View failure = null;
        for (int i = 0; i < bo.chatFragment.messageList.getChildCount() && failure == null; i++) {
            // Takes the first laid-out row that has a failure indicator.
            failure = bo.chatFragment.messageList.getChildAt(i).findViewById(R.id.failureId);
        }
        assertNotNull("the message shows in the list", failure);
        assertEquals("the message shows as not sent", View.VISIBLE, failure.getVisibility());
    }
}
