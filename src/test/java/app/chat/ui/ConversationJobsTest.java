/*
 * Drives the chat screens under Robolectric against a stub backend process that is started once
 * for the class and stopped after the last test. Each test signs in through BackendStub. It builds
 * a group by calling the conversation-list task's doInBackground directly on the test thread, then
 * reads the content providers to check what the jobs stored. UI checks build the real activities
 * and pump the main looper in bounded sleep-and-idle loops, because server replies arrive off the
 * main thread. Server state carries across tests, so each test creates its own group instead of
 * reading another test's data.
 */
package app.chat.ui;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The chat jobs against the backend stub (stubs/backend.py with stubs/backend_chat.py). */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    /**
     * Shared by every test in the class, so users, groups and messages created on the server by
     * one test stay there for the next.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The arguments after the directory are user:password pairs, and each later login call
        // uses one of these pairs.
        backend = BackendStub.start("target/stubs/backend-chat-test", "ana@corp.example:secret1", "bo@corp.example:secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Called after the last test; waitFor blocks until the process has actually exited, so the
        // next class can start its own stub.
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Runs before every test, so the service binding is set up again for each one rather than
        // relying on an earlier test.
        BackendStub.bindService();
    }

    /** A group as ChatListFragment.createConversationWithUser asks for it, sent by ConvListTask("addUser"). */
    private static String createGroup(String name, String members) {
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", members);
        // doInBackground runs synchronously on the test thread, so the group exists on the server
        // by the time this returns.
        ServerResponse created = new PreviewScreenOwner().new ConvListTask("addUser").doInBackground(extras);
        assertTrue(created.success);
        // The new conversation's id comes back in the response's email field, and callers use it
        // as cid.
        return created.email;
    }

    /** The Conversations page's refresh: showEmptyState's bundle through ConvListTask. */
    private static ServerResponse refreshConversationList(long lastSyncTime) {
        Bundle bundle = new Bundle();
        bundle.putString("conv_type", "listconversation");
        bundle.putInt("conv_type_id", 1793);
        bundle.putLong("LAST_SYNC_TIME", lastSyncTime);
        // The task runs inline here; the conversation rows that the assertions later read from
        // ConversationListProvider are stored by this call.
        return new PreviewScreenOwner().new ConvListTask().doInBackground(bundle);
    }

    private static Cursor query(android.net.Uri uri, String selection, String... args) {
        // A null projection returns every column and a null sort order leaves the provider's
        // order; callers close the cursor with try-with-resources.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    @Test
    public void conversationListFillsFromTheServer() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Reporters", "bo@corp.example");
        assertNotNull(cid);

        // Until this refresh the group exists only on the server; the provider row checked next is
        // written by this call.
        refreshConversationList(-1L);
        try (Cursor row = query(ConversationListProvider.contentUri, "cid=?", cid)) {
            assertTrue("the group is stored in conversationlist", row.moveToFirst());
            assertEquals("Reporters", row.getString(row.getColumnIndex("name")));
            // Two counts the creator plus the one member listed when the group was created.
            assertEquals(2, row.getInt(row.getColumnIndex("total_user")));
        }

        // The Conversations page (the 1720 tab of ChatPagerAdapter) shows the stored row.
        com.jallenor.android.journalism.ui.BloggerActivity host = Robolectric.buildActivity(com.jallenor.android.journalism.ui.BloggerActivity.class).setup().get();
        PreviewScreenOwner page = new PreviewScreenOwner();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Polls at most 30 times, each a 100 ms real sleep for the background job plus 500 ms of
        // main-looper time for its callbacks, and stops once the adapter exists and has rows.
        for (int i = 0; i < 30 && (page.adapter == null || page.adapter.getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (app.chat.message.Conversation conversation : page.adapter.conversations) {
            shown.add(conversation.name);
        }
        System.out.println("Conversations page shows: " + shown);
        assertTrue(shown.contains("Reporters"));
    }

    @Test
    public void sendsATextMessageAndStoresTheServersId() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Desk", "bo@corp.example");
        refreshConversationList(-1L);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", "Desk");
        open.putExtra("admin", 1);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Idling lets the activity's startup work finish, so chatFragment and its input exist
        // before the test types into them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChatFragment fragment = activity.chatFragment;
        fragment.messageInput.setText("Deadline is at six");
        fragment.sendMessage();

        String localId;
        // Right after sendMessage, the row is already stored with send_status N and a local
        // messageid, before anything has gone to the server.
        try (Cursor row = query(ChatMessageProvider.contentUri, "convid=?", cid)) {
            assertTrue("the message is queued in the database", row.moveToFirst());
            assertEquals("N", row.getString(row.getColumnIndex("send_status")));
            assertEquals("Deadline is at six", row.getString(row.getColumnIndex("mtext")));
            // The local id is kept so that the check after sending can show it was replaced.
            localId = row.getString(row.getColumnIndex("messageid"));
        }

        // Started services come off a queue in order; any that are not the send service are
        // skipped until it is found or the queue is empty.
        Intent started = shadowOf(activity).getNextStartedService();
        while (started != null && !ChatMessageSendService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedService();
        }
        assertNotNull("ChatMessageSendService is started", started);
        // Robolectric does not run started services by itself, so the test builds the service and
        // calls onHandleIntent on this thread.
        ChatMessageSendService sender = Robolectric.buildIntentService(ChatMessageSendService.class, started).create().get();
        sender.onHandleIntent(started);

        try (Cursor row = query(ChatMessageProvider.contentUri, "convid=?", cid)) {
            assertTrue(row.moveToFirst());
            // After the send, status Y marks the message as delivered, and the server's id has
            // taken the place of the local one.
            assertEquals("Y", row.getString(row.getColumnIndex("send_status")));
            assertTrue("the server's id replaced the local one",
                    !localId.equals(row.getString(row.getColumnIndex("messageid"))));
        }
    }

    @Test
    public void opensAConversationAndShowsItsMessagesFromTheServer() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Night shift", "bo@corp.example");
        // The second user posts straight through a sync request, so the message is on the server
        // before the first user opens the chat.
        login("bo@corp.example", "secret2");
        Bundle post = new Bundle();
        post.putString("cid", cid);
        post.putString("message", "Copy is filed");
        post.putString("msgid", "local-1");
        assertTrue(request(SyncAdapter.SyncType.CONV_POST_MESSAGE_NEW, post).success);
        // The chat screen loads "time < now" in whole seconds, so the message must be a second old.
        Thread.sleep(1100);

        // Signing back in as the creator before refreshing makes the stored list and the opened
        // chat belong to a user who did not send the message.
        login("ana@corp.example", "secret1");
        refreshConversationList(-1L);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", "Night shift");
        open.putExtra("admin", 1);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Up to 50 rounds of sleeping and idling give the chat's load from the server time to fill
        // the message adapter.
        for (int i = 0; i < 50 && activity.chatFragment.messageAdapter.getItemCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        try (Cursor row = query(ChatMessageProvider.contentUri, "convid=? AND mtext=?", cid, "Copy is filed")) {
            assertTrue("the server's message is stored", row.moveToFirst());
            assertEquals("bo@corp.example", row.getString(row.getColumnIndex("sender")));
            // self is N because the signed-in user is not the sender.
            assertEquals("N", row.getString(row.getColumnIndex("self")));
        }
        assertTrue("the message list shows it", activity.chatFragment.messageAdapter.getItemCount() > 0);
    }

}
