/*
 * Runs end-to-end checks of the app's real-time path against two local processes: a Node socket.io
 * server and a backend stub, both started once for the class. Per test, the app's background
 * service is bound in Robolectric and the first user signs in, then the web socket service is
 * started and the test waits until the server lists that user. The other users act through form
 * posts to the backend stub or their own socket.io client. The two processes, the second user's
 * cookies and the shared one-to-one conversation id are static and live across tests, while
 * teardown destroys the per-test service and resets process-wide chat state. Events arrive on
 * network threads and are handled on the main looper, so every check pumps that looper and polls
 * through waitFor.
 */
package app.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.websocket.WebSocketService;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Real time over socket.io (typing, messages, ticks): the app's WebSocketService against
 * the socket.io server in stubs/socket, fed by the backend stub (stubs/backend_socket.py). The other
 * user (bo) acts through direct requests to the backend stub and, for typing, his own socket.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeSocketTest {

    /**
     * Every backend request built by post appends its request name to this base, so the name
     * becomes the value of the searchtype query parameter.
     */
    private static final String API = "http://127.0.0.1:8701/core/6.0/rjournalist?searchtype=";
    /**
     * Handle of the backend stub process; stopServers destroys it after the socket server.
     */
    private static Process backend;
    /**
     * Reassigned each time startSocketServer runs, including the restart in the dropped-connection
     * test, so stopServers always stops whichever server process is current.
     */
    private static Process socketServer;
    /** bo's session; the 1:1 conversation of ana and bo, made before ana's app connects (no ADDUSER). */
    private static String bo;
    /**
     * The cid read from the "conv" object that the backend stub returned when the second user
     * opened the conversation.
     */
    private static String pair;
    /**
     * Per-test controller: created in signInAndConnect and destroyed in disconnect, so each test
     * starts with a fresh connection.
     */
    private ServiceController<WebSocketService> socketService;

    @BeforeClass
    public static void startServers() throws Exception {
        // The socket server comes up first because the backend stub feeds it, so it must already
        // be listening when the stub starts.
        startSocketServer();
        // Three accounts, given as email and password pairs; the first is the one the app signs in
        // with in signInAndConnect.
        backend = BackendStub.start("target/stubs/backend-socket-test", "ana@corp.example:secret1", "bo@corp.example:secret2", "cy@corp.example:secret3");
        bo = cookiesOf("bo@corp.example", "secret2");
        pair = as(bo, "conv_1_to_1_new", "userlist", "ana@corp.example").getString("cid");
    }

    private static void startSocketServer() throws Exception {
        // Fails fast with the setup step to run, rather than letting node exit on missing modules
        // and the port wait below time out.
        if (!new java.io.File("stubs/socket/node_modules").isDirectory()) {
            throw new IllegalStateException("run npm ci --prefix stubs/socket first");
        }
        // inheritIO passes the server's output through to the test log.
        socketServer = new ProcessBuilder("node", "stubs/socket/server.js").inheritIO().start();
        // A plain TCP connect is the readiness check: up to 100 tries 100 ms apart, about ten
        // seconds. The probe socket is closed at once by try-with-resources.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 8702)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("socket server did not start");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // Each process is destroyed and then awaited, so its port is free before the next test
        // class starts its own servers.
        for (Process p : new Process[]{socketServer, backend}) {
            p.destroy();
            p.waitFor();
        }
    }

    @Before
    public void signInAndConnect() throws Exception {
        // The app's background service is created in Robolectric, and its binder is handed to
        // ServiceHelper so every later openSession call in these tests reaches it.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle bundle = new Bundle();
        bundle.putString("user_name", "ana@corp.example");
        bundle.putString("password", "secret1");
        // Signs in through the same session call the app uses; the sync type is passed as its
        // ordinal, with the login fields in the bundle.
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.LOGIN.ordinal(), bundle, true)).success);
        // In the foreground and signed in: the first call makes the device token (SessionManager),
        // the next starts WebSocketService.
        android.app.Application app = RuntimeEnvironment.getApplication();
        JournalismApplication.manageWebSocketService(app, true);
        JournalismApplication.manageWebSocketService(app, true);
        // getNextStartedService removes intents from the recorded queue one at a time, so the loop
        // skips any other services started during sign-in until it reaches the web socket one.
        Intent start = shadowOf(app).getNextStartedService();
        while (!WebSocketService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent itself; the wait below then confirms the app registered with the server.
        socketService = Robolectric.buildService(WebSocketService.class, start).create();
        // The socket server's users endpoint lists registered channels; waitFor retries while the
        // request fails or the user is not yet listed.
        waitFor(() -> get("http://127.0.0.1:8702/users").contains("ana@corp.example"));
    }

    @After
    public void disconnect() {
        // Destroying the service ends this test's connection, so the next test's registration
        // starts fresh.
        socketService.destroy();
        // Process-wide state a test leaves (the JVM outlives each test's app): no conversation
        // stays open, and the chat notifications' queue starts empty.
        JournalismApplication.pendingEmail = "";
        app.chat.message2.ChatNotifier.chatNotifier.reset(RuntimeEnvironment.getApplication());
    }

    /** The other user's session cookies, from a login of his own against the backend stub. */
    private static String cookiesOf(String email, String password) throws Exception {
        // Two field pairs and no trailing cookie, so post sends a form with both fields and sets
        // no Cookie header.
        HttpURLConnection c = post("login", "user_name", email, "password", password);
        StringBuilder cookies = new StringBuilder();
        // Keeps only the name=value part before the first semicolon of each Set-Cookie header,
        // dropping attributes; for example "sid=abc; Path=/" contributes "sid=abc; " to the
        // returned Cookie string.
        for (String set : c.getHeaderFields().get("Set-Cookie")) {
            cookies.append(set.split(";")[0]).append("; ");
        }
        return cookies.toString();
    }

    /**
     * Arguments are name and value pairs, optionally followed by one cookie string: an odd count
     * means the last element is the cookie. With five elements the loop stops at index 4, so the
     * cookie never enters the form.
     */
    private static HttpURLConnection post(String request, String... fieldsThenCookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + request).openConnection();
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fieldsThenCookie.length; i += 2) {
            // The first pair gets no leading ampersand; values are URL-encoded as UTF-8 and names
            // are sent as given.
            form.append(i == 0 ? "" : "&").append(fieldsThenCookie[i]).append('=')
                    .append(URLEncoder.encode(fieldsThenCookie[i + 1], "UTF-8"));
        }
        if (fieldsThenCookie.length % 2 == 1) {
            // The header has to be set before getOutputStream opens the connection, since request
            // properties cannot change after that.
            c.setRequestProperty("Cookie", fieldsThenCookie[fieldsThenCookie.length - 1]);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the exchange; any status other than 200 fails the calling test
        // here.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private static JSONObject as(String cookies, String request, String... fields) throws Exception {
        // Copies the fields into an array one longer and puts the cookie last, making the count
        // odd so post treats that element as the cookie.
        String[] withCookie = java.util.Arrays.copyOf(fields, fields.length + 1);
        withCookie[fields.length] = cookies;
        HttpURLConnection c = post(request, withCookie);
        // Reads the whole response body and returns only its "conv" object; callers take the cid
        // or other values from that object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("conv");
    }

    private static String get(String url) throws Exception {
        // Plain GET whose body is decoded as UTF-8; used to poll the socket server's user list.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The socket server hands ana's app the update, as it does for a change made elsewhere. */
    private static void emitUpdateToAna(String update) throws Exception {
        // The socket server's emit endpoint relays a JSON body to the named user's channel under
        // the given event.
        HttpURLConnection emit = (HttpURLConnection) new URL("http://127.0.0.1:8702/emit").openConnection();
        emit.setDoOutput(true);
        emit.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = emit.getOutputStream()) {
            // The update is already serialized JSON and is nested as a string under "message", the
            // same shape the test reads back from the other user's update events.
            out.write(new JSONObject(java.util.Map.of("to", "ana@corp.example", "event", "update",
                    "data", java.util.Map.of("message", update))).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, emit.getResponseCode());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds. Each round advances the main looper by 100 ms of simulated time so
        // posted work runs, then checks the condition. An exception in the check counts as not
        // yet, and the 100 ms real sleep gives the network threads time to deliver.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(100);
        }
        // One last check outside the loop: here an exception propagates, and a false result fails
        // the test with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** bo's own socket, registered like the app registers; what it receives goes to the queue. */
    private static Socket boSocket(String event, BlockingQueue<JSONObject> received) throws Exception {
        IO.Options options = new IO.Options();
        // Restricted to the websocket transport, with no polling fallback.
        options.transports = new String[]{"websocket"};
        Socket socket = IO.socket("http://127.0.0.1:8702", options);
        // Every payload of the chosen event is cast to JSONObject and queued, so tests can poll or
        // scan the queue.
        socket.on(event, args -> received.add((JSONObject) args[0]));
        // Registers on each connect by emitting "user" with its own channel, so a reconnect
        // registers again as well.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("user", new JSONObject(java.util.Map.of("channel", "bo@corp.example"))));
        socket.connect();
        // Returns only after the server lists this user, so events sent right after the call reach
        // the socket.
        waitFor(() -> get("http://127.0.0.1:8702/users").contains("bo@corp.example"));
        return socket;
    }

    /**
     * convType is 0 for the one-to-one conversation and 1 for the group in the tests; refid is
     * always the second user, write is always 1.
     */
    private static ChatFragment openChat(String cid, String name, int convType) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", name);
        open.putExtra("refid", "bo@corp.example");
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", convType);
        // setup drives the activity through create, start and resume before its fragment is taken.
        ChatFragment fragment = Robolectric.buildActivity(ChatActivity.class, open).setup().get().chatFragment;
        // Until the screen's own load from the server is done, so what arrives later came by socket.
        waitFor(() -> fragment.needsReload == 0 && fragment.progressWheel.getVisibility() == android.view.View.GONE);
        return fragment;
    }

    private static Cursor query(android.net.Uri uri, String selection, String... args) {
        // No projection and no sort order; the caller owns the returned cursor and must close it.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    private static boolean stored(android.net.Uri uri, String selection, String... args) {
        try (Cursor row = query(uri, selection, args)) {
            // True when at least one row matches the selection; the cursor is closed either way.
            return row.moveToFirst();
        }
    }

    /** The Conversations page's full refresh (PreviewScreenOwner.ConvListTask with LAST_SYNC_TIME -1). */
    private static void refreshConversationList() throws Exception {
        Bundle list = new Bundle();
        list.putLong("LAST_SYNC_TIME", -1L);
        // Asserts success, so a test that needs list rows fails at the refresh rather than at a
        // later lookup.
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.CONV_GET_CONV_LIST.ordinal(), list, true)).success);
    }

    @Test
    public void messageFromTheOtherUserAppearsInTheOpenConversation() throws Exception {
        ChatFragment fragment = openChat(pair, "bo", 0);
        BlockingQueue<JSONObject> boGets = new LinkedBlockingQueue<>();
        Socket boSocket = boSocket("update", boGets);
        try {
            // The second user posts with his own cookies; the backend stub then pushes the message
            // to the signed-in user's socket.
            as(bo, "conv_post_message_new", "cid", pair, "message", "Are you there?", "msgid", "bo-1");

            // Matches a row in the open screen's list whose messageId field equals the message
            // text.
            waitFor(() -> fragment.messages.stream().anyMatch(m -> "Are you there?".equals(m.messageId)));
            assertTrue("stored on ana's side", stored(ChatMessageProvider.contentUri, "convid=? AND mtext=? AND sender=?",
                    pair, "Are you there?", "bo@corp.example"));
            // Seen in the open conversation: ana's app sends the read receipt, and bo's app is told.
            waitFor(() -> boGets.stream().anyMatch(u -> u.toString().contains("CONVREADRECEIPT")));
        } finally {
            // Disconnecting in finally keeps this client from staying registered into the next
            // test even when an assertion fails.
            boSocket.disconnect();
        }
    }

    @Test
    public void aVideoCallSignalGoesToTheCallReceiver() throws Exception {
        // No conversation is open; only the message text marks it as a call signal.
        as(bo, "conv_post_message_new", "cid", pair, "message", "appVideoCall:cancelled", "msgid", "bo-3");

        // The app is expected to rebroadcast it with action CHAT_VIDEO_CALL, carrying the text,
        // the conversation id and the sender as extras.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "CHAT_VIDEO_CALL".equals(i.getAction()) && "appVideoCall:cancelled".equals(i.getStringExtra("mtext"))
                        && pair.equals(i.getStringExtra("cid")) && "bo@corp.example".equals(i.getStringExtra("sender"))));
    }

    @Test
    public void typingShowsOnTheOtherSideAndInTheSubtitle() throws Exception {
        ChatFragment fragment = openChat(pair, "bo", 0);
        BlockingQueue<JSONObject> boSees = new LinkedBlockingQueue<>();
        Socket boSocket = boSocket("istyping", boSees);
        try {
            // ana types: ChatSendWatcher -> emitIsTyping -> WebSocketService emits istyping for bo.
            fragment.messageInput.setText("H");
            // Started services are only recorded, so the test scans for the intent whose istyping
            // extra is "isTyping" and hands it to the running service's onStartCommand itself.
            Intent typing = shadowOf(fragment.getActivity()).getNextStartedService();
            while (!"isTyping".equals(typing.getStringExtra("istyping"))) {
                typing = shadowOf(fragment.getActivity()).getNextStartedService();
            }
            socketService.get().onStartCommand(typing, 0, 2);
            // Waits up to ten seconds for the istyping event on the second user's socket, then
            // checks it names the conversation and the sender.
            JSONObject seen = boSees.poll(10, TimeUnit.SECONDS);
            assertEquals(pair, seen.getString("cid"));
            assertEquals("ana@corp.example", seen.getString("from"));

            // bo types: the subtitle of ana's open conversation says so.
            boSocket.emit("istyping", new JSONObject(java.util.Map.of("channel", "bo@corp.example", "cid", pair,
                    "fromName", "bo", "to", "ana@corp.example")));
            String typingText = fragment.getString(com.jallenor.android.enterprisechat.R.string.typing_subtitle_msg);
            // String.valueOf turns the title's CharSequence into a string so it can be compared
            // with the resource text.
            waitFor(() -> typingText.equals(String.valueOf(fragment.titleView.getText())));
        } finally {
            boSocket.disconnect();
        }
    }

    /** ana sends text from the open conversation (ChatMessageSendService as the screen starts it). */
    private static Message send(ChatFragment fragment, String text) throws Exception {
        fragment.messageInput.setText(text);
        // sendMessage only starts the send service; the loop below finds that intent among the
        // recorded starts.
        fragment.sendMessage();
        Intent started = shadowOf(fragment.getActivity()).getNextStartedService();
        while (!ChatMessageSendService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(fragment.getActivity()).getNextStartedService();
        }
        // onHandleIntent runs on the test thread, so the send has finished when it returns.
        Robolectric.buildIntentService(ChatMessageSendService.class, started).create().get().onHandleIntent(started);
        String msgid;
        // The local row written by the send is found by conversation and text, and its messageid
        // is the id the screen is expected to rename to.
        try (Cursor row = query(ChatMessageProvider.contentUri, "convid=? AND mtext=?", fragment.conversationId, text)) {
            assertTrue(row.moveToFirst());
            msgid = row.getString(row.getColumnIndex("messageid"));
        }
        // The screen renames its row to the server's id (processSendResponse).
        waitFor(() -> fragment.messages.stream().anyMatch(m -> msgid.equals(m.title)));
        // Returns the screen's own Message object, so later checks see the in-place updates the
        // socket events apply to it.
        return fragment.messages.stream().filter(m -> msgid.equals(m.title)).findFirst().get();
    }

    @Test
    public void ticksChangeWhenTheOtherSideReceivesAndReads() throws Exception {
        ChatFragment fragment = openChat(pair, "bo", 0);
        Message sent = send(fragment, "Proofs are ready");
        // Right after sending, getPinned is "N"; it is expected to become "Y" only after the
        // delivery report.
        assertEquals("N", sent.getPinned());

        as(bo, "conv_post_message_delivery", "cid", pair, "msgid", sent.title);
        waitFor(() -> "Y".equals(sent.getPinned()));
        // A delivery alone leaves getArchived at "N"; only the read receipt below turns it to "Y"
        // and sets read_status on the stored row.
        assertEquals("N", sent.getArchived());
        as(bo, "conv_post_message_readreceipt", "cid", pair, "msgid", sent.title);
        waitFor(() -> "Y".equals(sent.getArchived()));
        assertTrue(stored(ChatMessageProvider.contentUri, "messageid=? AND read_status='Y'", sent.title));
    }

    @Test
    public void messageToAConversationNotOpenReachesTheListAsANotificationAndIsAcknowledged() throws Exception {
        // The refresh creates the list row, and its unread count becomes the baseline; for
        // example, with 0 stored the page must later show 1.
        refreshConversationList();
        int unread;
        try (Cursor row = query(com.jallenor.android.journalism.provider.ConversationListProvider.contentUri, "cid=?", pair)) {
            assertTrue(row.moveToFirst());
            unread = row.getInt(row.getColumnIndex("unread"));
        }
        com.jallenor.android.journalism.ui.BloggerActivity host = Robolectric.buildActivity(com.jallenor.android.journalism.ui.BloggerActivity.class).setup().get();
        app.chat.ui.PreviewScreenOwner page = new app.chat.ui.PreviewScreenOwner();
        // commitNow attaches the page at once, so its adapter exists before the message arrives.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        BlockingQueue<JSONObject> boGets = new LinkedBlockingQueue<>();
        Socket boSocket = boSocket("update", boGets);
        try {
            as(bo, "conv_post_message_new", "cid", pair, "message", "Lunch at one?", "msgid", "bo-2");

            // The page's adapter must show the new last message and exactly one more unread than
            // the baseline.
            waitFor(() -> page.adapter.conversations.stream().anyMatch(c -> pair.equals(c.cid)
                    && "Lunch at one?".equals(c.lastMessage) && c.unreadCount == unread + 1));
            android.app.NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
            // The notification title has to contain the message text.
            waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                    String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).contains("Lunch at one?")));
            // ana's app acknowledged it: bo's app is told it was delivered.
            JSONObject conv = new JSONObject(boGets.poll(10, TimeUnit.SECONDS).getString("message"))
                    .getJSONObject("conversation").getJSONObject("conv");
            assertEquals("CONVDELIVERY", conv.getString("type"));
            assertEquals("ana@corp.example", conv.getString("user"));
        } finally {
            boSocket.disconnect();
        }
    }

    @Test
    public void aGroupMessageIsReadOnlyWhenEveryOtherMemberHasReadIt() throws Exception {
        Bundle group = new Bundle();
        group.putString("conv_type", "createconversation");
        group.putInt("conv_type_id", 1790);
        group.putString("convname", "Desk");
        group.putString("userlist", "bo@corp.example,cy@corp.example");
        // Creates the group through the app's own session call; the new conversation id is read
        // from the response's email field.
        String cid = ((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV.ordinal(), group, true)).email;
        // Refreshes the list so the app knows the new group before its screen opens.
        refreshConversationList();
        ChatFragment fragment = openChat(cid, "Desk", 1);
        Message sent = send(fragment, "Front page locked");

        as(bo, "conv_post_message_readreceipt", "cid", cid, "msgid", sent.title);
        // The first member's read receipt is stored as a per-member status row for that message.
        waitFor(() -> stored(GroupChatMessageStatusProvider.contentUri, "msgId=? AND prcId=? AND read_status='Y'",
                sent.title, "bo@corp.example"));
        // One more simulated second lets any queued update run, so the following assertion is not
        // passed just because nothing had been processed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("one of two has read it", "N", sent.getArchived());

        // The third member signs in separately for his own cookies; his receipt completes the set
        // of readers and the message is expected to turn to read.
        as(cookiesOf("cy@corp.example", "secret3"), "conv_post_message_readreceipt", "cid", cid, "msgid", sent.title);
        waitFor(() -> "Y".equals(sent.getArchived()));
    }

    @Test
    public void aDroppedConnectionSchedulesTheSyncJobAndTheAppRegistersAgain() throws Exception {
        refreshConversationList(); // the sync job needs a LAST_SYNC_TIME
        android.app.job.JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        // Cancelling every job first means any pending job found below was scheduled after the
        // drop.
        jobs.cancelAll();

        // The connection drops (the server dies): the app falls back on the periodic sync job.
        socketServer.destroyForcibly();
        // Waiting for the process to exit makes sure the connection is really gone before polling
        // starts.
        socketServer.waitFor();
        try {
            // Polls until a job under that id is pending in the scheduler.
            waitFor(() -> jobs.getPendingJob(1010) != null);
        } finally {
            // Restarts the server in finally, so later tests still have one even when the wait
            // above fails.
            startSocketServer();
        }
        // The server is back: the client reconnects by itself and registers the user again.
        waitFor(() -> get("http://127.0.0.1:8702/users").contains("ana@corp.example"));
    }

    @Test
    public void aRenameByAnotherMemberRenamesTheConversation() throws Exception {
        // Created after the app connected, so its ADDUSER update reaches the app.
        String cid = as(bo, "conv_create_new_conv", "convname", "Sports", "userlist", "ana@corp.example").getString("cid");
        // ADDUSER comes first: its info line "bo added ana" is stored.
        waitFor(() -> stored(ChatMessageProvider.contentUri, "convid=?", cid));
        // The list row must exist before the rename, so the wait below checks an update to it.
        refreshConversationList();

        // Only the second user renames; the app learns of it through the socket.
        as(bo, "conv_info_edit_name", "cid", cid, "convname", "Sports desk");

        waitFor(() -> stored(com.jallenor.android.journalism.provider.ConversationListProvider.contentUri,
                "cid=? AND name=?", cid, "Sports desk"));
    }

    @Test
    public void aPlainMessageAfterALinkInTheSameUpdateIsStoredWithoutTheLinkOrReply() throws Exception {
        // Seconds since the epoch, as strings, the form the update's time fields use.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // Two messages ana wrote on her other device, a reply with a link and a plain one.
        JSONObject link = new JSONObject(java.util.Map.of("messageid", "web-link", "sender", "ana@corp.example",
                "text", "Read this", "time", time, "visible", "Y", "attachment", "N", "replyto", "bo-1",
                "url", "http://127.0.0.1:8701/story/1", "urltitle", "Budget day"));
        // The plain message has no replyto, url or urltitle keys, so any link or reply stored for
        // it could only come from the message before it.
        JSONObject plain = new JSONObject(java.util.Map.of("messageid", "web-plain", "sender", "ana@corp.example",
                "text", "Back at four", "time", time, "visible", "Y", "attachment", "N"));
        // A NEWMESSAGE update whose conversations array holds the link message first and the plain
        // one second.
        JSONObject conv = new JSONObject(java.util.Map.of("status", "success", "type", "NEWMESSAGE", "cid", pair,
                "convlst", time, "msg", "", "conversations", new org.json.JSONArray().put(link).put(plain)));
        // The socket server hands ana's app both messages in one update.
        String update = new JSONObject(java.util.Map.of("type", "conversation", "conversation", java.util.Map.of("conv", conv))).toString();
        emitUpdateToAna(update);

        // Waits for the second message, which is stored after the first, then checks both rows.
        waitFor(() -> stored(ChatMessageProvider.contentUri, "messageid=?", "web-plain"));
        assertTrue("the first keeps its link", stored(ChatMessageProvider.contentUri,
                "messageid=? AND url=? AND replymsgid=?", "web-link", "http://127.0.0.1:8701/story/1", "bo-1"));
        try (Cursor row = query(ChatMessageProvider.contentUri, "messageid=?", "web-plain")) {
            row.moveToFirst();
            // The plain row must have a null url and an empty replymsgid.
            assertEquals("no link", null, row.getString(row.getColumnIndex("url")));
            assertEquals("no reply", "", row.getString(row.getColumnIndex("replymsgid")));
        }
    }

    @Test
    public void eachMemberAnaAddsOnHerOtherDeviceGetsAnInfoLine() throws Exception {
        // On her other device ana makes a group with bo and cy; the server tells her app as well.
        String cid = as(cookiesOf("ana@corp.example", "secret1"), "conv_create_new_conv", "convname", "Weekend",
                "userlist", "bo@corp.example,cy@corp.example").getString("cid");
        org.json.JSONArray users = new org.json.JSONArray();
        for (String user : new String[]{"bo@corp.example", "cy@corp.example"}) {
            // One entry per added member, with a privilege object in the form the update carries.
            users.put(new JSONObject(java.util.Map.of("user", user, "conversation_name", "Weekend", "privilege",
                    java.util.Map.of("RW", "RW", "isadmin", "N", "archival", "N", "visibility", "Y", "crtime", "0"))));
        }
        // An ADDUSER update listing both members in one message, with the first user as the
        // inviter.
        JSONObject conv = new JSONObject(java.util.Map.of("status", "success", "type", "ADDUSER", "cid", cid,
                "invitedby", "ana@corp.example", "msg", "ana added bo, cy", "users", users));
        String update = new JSONObject(java.util.Map.of("type", "conversation", "conversation", java.util.Map.of("conv", conv))).toString();
        emitUpdateToAna(update);

        // Expects exactly two info rows, one per added member, not one for the whole update.
        waitFor(() -> {
            try (Cursor rows = query(ChatMessageProvider.contentUri, "convid=? AND attachment_type=?", cid, "info")) {
                return rows.getCount() == 2;
            }
        });
    }

    @Test
    public void eachDeletedConversationsNotificationOpensThatConversation() throws Exception {
        // Two conversations from the second user, each stored with an info line, which the wait
        // below uses as proof the app has them.
        String metro = as(bo, "conv_create_new_conv", "convname", "Metro", "userlist", "ana@corp.example").getString("cid");
        String arts = as(bo, "conv_create_new_conv", "convname", "Arts", "userlist", "ana@corp.example").getString("cid");
        waitFor(() -> stored(ChatMessageProvider.contentUri, "convid=?", metro) && stored(ChatMessageProvider.contentUri, "convid=?", arts));
        android.app.NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        // Collects the cid extra from the intent saved in each notification whose text mentions
        // the deletion.
        Callable<java.util.List<String>> opened = () -> shadowOf(manager).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).contains("deleted the conversation"))
                .map(n -> shadowOf(n.contentIntent).getSavedIntent().getStringExtra("cid")).collect(java.util.stream.Collectors.toList());

        // bo deletes both; ana's app shows a notification for each.
        as(bo, "conv_delete_conv", "cid", metro);
        // Deleting one at a time and waiting for one, then two, notifications shows the second
        // does not replace the first.
        waitFor(() -> opened.call().size() == 1);
        as(bo, "conv_delete_conv", "cid", arts);
        waitFor(() -> opened.call().size() == 2);
        // Compared as sets: each conversation's notification opens that conversation, whatever
        // their order.
        assertEquals(java.util.Set.of(metro, arts), new java.util.HashSet<>(opened.call()));
    }
}
