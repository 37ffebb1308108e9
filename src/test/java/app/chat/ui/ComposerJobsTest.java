/*
 * Drives the chat screen in Robolectric against a backend stub process, checking that an emoji
 * picked from the composer's popup reaches the other group member and that copying a long-pressed
 * message fills the clipboard. Each test logs in as ANA, creates a group with BO through the
 * conversation task and opens ChatActivity with the extras a list row passes. The helpers advance
 * the paused main looper and run the send service by hand, because the screen only starts that
 * service. The stub is started once before both tests and destroyed after them, so the tests share
 * its stored conversations.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.vanniktech.emoji.EmojiImageView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The composer's emoji keyboard and the copy action on the conversation screen, against the backend stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposerJobsTest {

    /**
     * ANA and BO must match the credential pairs given to the stub in startBackend, because login
     * picks the password by comparing the address with ANA.
     */
    private static final String ANA = "ana@corp.example";
    private static final String BO = "bo@corp.example";
    /**
     * Shared by the class-level hooks: one stub process serves every test in the class.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Each credential string pairs an address with the password that login later sends for it.
        backend = BackendStub.start("target/stubs/backend-composer-test", ANA + ":secret1", BO + ":secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // Waiting after destroy makes sure the process has exited before the class finishes.
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Runs before every test, so each test starts with the service bound.
        BackendStub.bindService();
    }

    private static void login(String email) throws Exception {
        // Any address other than ANA is sent the second password.
        BackendStub.login(email, email.equals(ANA) ? "secret1" : "secret2");
    }

    private static void listConversations() {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);
        bundle.putLong("LAST_SYNC_TIME", -1L);
        // doInBackground is called directly on the test thread, so the conversation list is synced
        // before this method returns.
        new PreviewScreenOwner().new ConvListTask().doInBackground(bundle);
    }

    /** Ana's group with Bo, created as the Conversations page does, opened as the chat list opens it. */
    private static ChatActivity openGroup(String name) throws Exception {
        login(ANA);
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", BO);
        // The response's email field carries the new conversation's id, which becomes the "cid"
        // extra below.
        ServerResponse created = new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras);
        assertTrue(created.success);
        // The list is synced after creation so the new group is stored locally before the screen
        // opens on it.
        listConversations();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", created.email);
        open.putExtra("convname", name);
        open.putExtra("admin", 1);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // work it posted.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the paused main looper by one second, running everything posted or delayed
        // within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the ChatMessageSendService the screen started, as Android would. */
    private static void runSendService(ChatActivity activity) {
        // Drains every started-service intent in order and runs only the ChatMessageSendService
        // ones, on the test thread. Asserting exactly one run fails both when a send started no
        // service and when it started two.
        int ran = 0;
        for (Intent started = shadowOf(activity.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(activity.getApplication()).getNextStartedService()) {
            if (ChatMessageSendService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(ChatMessageSendService.class, started).create().get().onHandleIntent(started);
                ran++;
            }
        }
        assertEquals(1, ran);
    }

    private static int icon(ChatActivity activity) {
        // Returns the resource id the button's current drawable was made from, which tells the
        // emoji icon from the keyboard icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.emoticons_button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first search in child order that returns the first EmojiImageView found, or null when
     * the tree holds none.
     */
    private static EmojiImageView firstEmoji(View view) {
        if (view instanceof EmojiImageView) {
            return (EmojiImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EmojiImageView found = firstEmoji(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void emojiPickedFromThePopupIsSentToTheOtherMember() throws Exception {
        ChatActivity ana = openGroup("Emoji desk");
        ChatFragment chat = ana.chatFragment;
        chat.messageInput.setText("Great scoop ");
        // Index 12 is the length of "Great scoop ", so the caret sits after the trailing space and
        // the emoji is inserted there.
        chat.messageInput.setSelection(12);
        ana.findViewById(R.id.emoticons_button).performClick();
        // The popup waits for the input method's answer; Robolectric's gives none, so it is given here.
        chat.emojiPopup.onReceiveResult(InputMethodManager.RESULT_UNCHANGED_SHOWN, null);
        idle();
        assertTrue(chat.emojiPopup.isShowing());
        // While the popup is showing, the button shows the keyboard icon.
        assertEquals(R.drawable.ic_keyboard_gray_24dp, icon(ana));
        PopupWindow popup = shadowOf(ana.getApplication()).getLatestPopupWindow();
        // The content is measured and laid out by hand at 1080 by 800 so that its emoji views
        // exist before firstEmoji searches the tree.
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        popup.getContentView().layout(0, 0, 1080, 800);
        EmojiImageView emoji = firstEmoji(popup.getContentView());
        assertNotNull("the popup shows emojis", emoji);
        emoji.performClick();
        String typed = chat.messageInput.getText().toString();
        // The code point right after the 12-character prefix must be at or above U+1F000, the
        // supplementary range that holds most emoji.
        assertTrue(typed, typed.startsWith("Great scoop ") && typed.codePointAt(12) >= 0x1F000);
        ana.findViewById(R.id.send_button).performClick();
        idle();
        // The send button only starts the service, and running it is what sends the message to the
        // stub.
        runSendService(ana);
        // A second click closes the popup and restores the emoticon icon.
        ana.findViewById(R.id.emoticons_button).performClick();
        idle();
        assertTrue(!chat.emojiPopup.isShowing());
        assertEquals(R.drawable.ic_insert_emoticon_24dp, icon(ana));

        // The stub stored the text with the emoji: Bo's phone gets it in the conversation's message list.
        String cid = chat.conversationId;
        // Deleting every stored message means the query below can only find rows fetched during
        // BO's session.
        RuntimeEnvironment.getApplication().getContentResolver().delete(ChatMessageProvider.contentUri, null, null);
        login(BO);
        Bundle list = new Bundle();
        list.putString("cid", cid);
        // Fetches the conversation's new messages while logged in as BO, which stores them in
        // ChatMessageProvider.
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal(), list, true)).success);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageProvider.contentUri,
                null, "convid=? AND sender=?", new String[] {cid, ANA}, null)) {
            assertTrue(row.moveToFirst());
            // Both sides are trimmed so that surrounding whitespace does not decide the match.
            assertEquals(typed.trim(), row.getString(row.getColumnIndex("mtext")).trim());
        }
    }

    @Test
    public void copyPutsTheLongPressedMessageOnTheClipboard() throws Exception {
        ChatActivity ana = openGroup("Copy desk");
        ChatFragment chat = ana.chatFragment;
        chat.messageInput.setText("Quote of the day");
        ana.findViewById(R.id.send_button).performClick();
        idle();
        runSendService(ana);
        // Stays -1 if no row matches, and the loop keeps the last match.
        int position = -1;
        for (int i = 0; i < chat.messageAdapter.messages.size(); i++) {
            if ("Quote of the day".equals(chat.messageAdapter.messages.get(i).getMessageId())) {
                position = i;
            }
        }
        assertTrue("the list shows the message", position >= 0);
        // Calls the long-press handler directly, without a view, for the row found above.
        new MessageClickListener(chat).onItemLongClick(null, position);
        android.view.MenuItem copy = chat.actionMode.getMenu().findItem(R.id.action_copy);
        assertTrue(copy.isVisible());
        // Triggers the copy item through the action mode's callback, as tapping it in the bar
        // would.
        chat.actionModeCallback.onActionItemClicked(chat.actionMode, copy);
        ClipboardManager clipboard = (ClipboardManager) ana.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Quote of the day", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
