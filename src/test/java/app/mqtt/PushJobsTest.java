/*
 * Starts the backend stub with users ana and bo and a TLS MQTT broker script that shares the
 * stub's state directory. It then signs bo in through LoginActivity, so the app fetches push
 * certificates and queues a start intent for EdgePushService, which the test runs itself. ana is
 * played by direct HTTP requests that carry her session cookies; the backend publishes her
 * actions, and the tests wait on bo's content providers, notifications, chat screen and
 * broadcasts. Before each test the news service and the Paho MQTT service are bound and the
 * notifier is reset; after each test the MQTT service is destroyed. One test restarts the broker
 * partway through.
 */
package app.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import app.BackendStub;
import app.chat.message2.ChatNotifier;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.res.ViewIds;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.MuteProvider;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.service.EdgePushService;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.ChatFragment;
import com.jallenor.android.journalism.ui.LoginActivity;
import com.jallenor.androidlib.support.push.PushService;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * MQTT push (messages and ticks by push): the app, signed in as bo, connects to the broker (stubs/mqtt/broker.sh,
 * mosquitto with TLS) with the certificates the backend stub issues, and subscribes; ana is the stub's
 * other user, whose requests go straight to the backend, which publishes them (stubs/backend_push.py).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The same state directory goes to the backend stub and to the broker script, so the broker
     * can use the certificates the stub issues.
     */
    private static final String STATE = "target/stubs/backend-push-test";
    private static Process backend;
    private static Process broker;

    @BeforeClass
    public static void startStubs() throws Exception {
        backend = BackendStub.start(STATE, "ana@corp.example:secret1", "bo@corp.example:secret2");
        // Started after the backend, since the broker script reads the state directory the backend
        // fills.
        startBroker();
    }

    private static void startBroker() throws Exception {
        // inheritIO sends the broker's output to the test's own console.
        broker = new ProcessBuilder("bash", "stubs/mqtt/broker.sh", STATE).inheritIO().start();
        // Tries port 8883, the usual MQTT-over-TLS port, up to 100 times every 100 ms, about 10
        // seconds. The first successful connect, closed at once by try-with-resources, shows that
        // the broker is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 8883)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("broker did not start");
    }

    @AfterClass
    public static void stopStubs() throws Exception {
        // The broker is stopped before the backend, and each waitFor blocks until that process has
        // exited.
        broker.destroy();
        broker.waitFor();
        backend.destroy();
        backend.waitFor();
    }

    private MqttService mqtt;
    /**
     * Static and set by boOnlineInAGroupWithAna; the read-receipt test uses it later in the same
     * test to publish, and it keeps its value across tests until it is overwritten.
     */
    private static EdgePushService pushService;

    @Before
    public void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        // Android binds MqttAndroidClient to the Paho MqttService; Robolectric needs the binder handed to it.
        mqtt = Robolectric.buildService(MqttService.class).create().get();
        // bindService for the MqttService component now receives this binder, so the app's MQTT
        // client can bind to the service inside Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.onBind(new Intent()));
        // The notifier is one static object, which outlives Robolectric's per-test application.
        ChatNotifier.chatNotifier.reset(app);
    }

    /** Android ends the Paho service with the app, and its connections with it. */
    @After
    public void endMqttService() {
        // Destroying the service drops its connections, so the next test's sign-in does not reuse
        // this test's connection; the idle that follows runs the callbacks posted while closing.
        mqtt.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Checks before each round. Up to 150 rounds of a 100 ms real sleep plus 200 ms of virtual
     * time give about 15 seconds. The final assertTrue names what was awaited when the wait runs
     * out.
     */
    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Passes null columns (all of them) and no sort order.
     */
    private static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    /**
     * Returns the named column of the first matching row as a string, or null when no row matches;
     * try-with-resources closes the cursor either way.
     */
    private static String column(android.net.Uri uri, String name, String selection, String... args) {
        try (Cursor row = query(uri, selection, args)) {
            return row.moveToFirst() ? row.getString(row.getColumnIndex(name)) : null;
        }
    }

    /** ana's app, played by the test: a request to the backend stub with her session cookies. */
    private static final List<String> anaCookies = new ArrayList<>();

    /**
     * fields are name/value pairs. For example, ana("login", "user_name", "a", "password", "b")
     * posts "user_name=a&password=b" to the stub with searchtype=login. Each value is URL-encoded;
     * the names are sent as given.
     */
    private static JSONObject ana(String request, String... fields) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:8701/core/6.0/rjournalist?searchtype=" + request).openConnection();
        http.setDoOutput(true);
        // Before ana's first login the list is empty, so the Cookie header is empty.
        http.setRequestProperty("Cookie", String.join("; ", anaCookies));
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any Set-Cookie response replaces the whole list, keeping only the name=value part before
        // the first ';'. A response without Set-Cookie leaves the earlier session in place.
        List<String> set = http.getHeaderFields().get("Set-Cookie");
        if (set != null) {
            anaCookies.clear();
            set.forEach(cookie -> anaCookies.add(cookie.split(";")[0]));
        }
        // The body is read after the headers and must parse as a JSON object.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * ana makes a group with bo; bo signs in through the login screen, which fetches the push
     * certificates and starts the push service (run here as Android runs a started service), and
     * the app lists the group; done when the group's topic is subscribed.
     */
    private static String boOnlineInAGroupWithAna(String name) throws Exception {
        // ana signs in first, so the conv_create_new_conv request carries her session cookies.
        ana("login", "user_name", "ana@corp.example", "password", "secret1");
        String cid = ana("conv_create_new_conv", "convname", name, "userlist", "bo@corp.example")
                .getJSONObject("conv").getString("cid");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText("bo@corp.example");
        login.findViewById(ViewIds.bLogin).performClick();
        // The first click moves the login screen to its password step, which the button's tag
        // marks as "pwd".
        waitFor("the password step", () -> "pwd".equals(login.findViewById(ViewIds.bLogin).getTag()));
        ((EditText) login.findViewById(ViewIds.etPasswordField)).setText("secret2");
        login.findViewById(ViewIds.bLogin).performClick();
        waitFor("signed in", login::isFinishing);
        // Requests the conversation list through the bound service with the CONV_GET_CONV_LIST
        // sync type, so the group ana just made gets a row in ConversationListProvider.
        Bundle list = new Bundle();
        list.putString("conv_type", "listconversation");
        list.putInt("conv_type_id", 1793);
        list.putLong("LAST_SYNC_TIME", -1L);
        assertTrue(((ServerResponse) ServiceHelper.getService()
                .openSession(SyncAdapter.SyncType.CONV_GET_CONV_LIST.ordinal(), list, true)).success);

        Context app = RuntimeEnvironment.getApplication();
        // Both files are written to the app's files directory once the sign-in has fetched the
        // push certificates.
        waitFor("the push certificates are stored", () -> new File(app.getFilesDir(), "mystore.bks").exists()
                && new File(app.getFilesDir(), "usercert.pem").exists());
        // Started services come off a queue in order; the loop skips the others until
        // EdgePushService. If it runs out, start is null and the assertion fails.
        Intent start = shadowOf((Application) app).getNextStartedService();
        while (start != null && !EdgePushService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf((Application) app).getNextStartedService();
        }
        assertNotNull("the sign-in starts the push service", start);
        assertEquals(PushService.actionStart, start.getAction());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent, created, and given onStartCommand with flags 0 and startId 1.
        pushService = Robolectric.buildService(EdgePushService.class, start).create().startCommand(0, 1).get();
        // The group's sub_status column reads "1" once its topic is subscribed.
        waitFor("the group's topic is subscribed", () -> "1".equals(
                column(ConversationListProvider.contentUri, "sub_status", "cid=?", cid)));
        return cid;
    }

    /**
     * Robolectric's shadow of the manager returns every notification posted and not cancelled.
     */
    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aMessageByPushShowsAsANotificationThatOpensTheConversation() throws Exception {
        String cid = boOnlineInAGroupWithAna("Desk");
        // Each test passes its own msgid value; the server's messageid is read from the first
        // entry of the response's conversations array.
        String msgid = ana("conv_post_message_new", "cid", cid, "message", "Copy is filed", "msgid", "l1")
                .getJSONObject("conv").getJSONArray("conversations").getJSONObject(0).getString("messageid");

        waitFor("a notification is shown", () -> !notifications().isEmpty());
        assertEquals("ana@corp.example",
                column(ChatMessageProvider.contentUri, "sender", "convid=? AND messageid=?", cid, msgid));
        Notification shown = notifications().get(0);
        // The DEFAULT_SOUND bit in defaults marks a notification that plays the default sound.
        assertTrue("with sound", (shown.defaults & Notification.DEFAULT_SOUND) != 0);
        assertEquals("Desk - ana: Copy is filed", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim());
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(BloggerActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(cid, opens.getStringExtra("cid"));
        assertEquals(msgid, opens.getStringExtra("messageid"));
        assertEquals("Desk", opens.getStringExtra("convname"));
        // Tapping it: the main screen opens the conversation.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class, opens).setup().get();
        // The main activity itself starts ChatActivity from the notification's extras; the test
        // only looks at the next started activity.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(cid, chat.getStringExtra("cid"));
    }

    @Test
    public void aMessageByPushLandsInTheOpenConversation() throws Exception {
        String cid = boOnlineInAGroupWithAna("Sports desk");
        // The chat is opened before ana posts, so the push has to land in the open screen.
        ChatFragment chat = openChat(cid, "Sports desk");
        String msgid = ana("conv_post_message_new", "cid", cid, "message", "Score is 2-1", "msgid", "l4")
                .getJSONObject("conv").getJSONArray("conversations").getJSONObject(0).getString("messageid");

        // shown matches the server's messageid against each Message's getTitle.
        waitFor("the message is on the open conversation's screen", () -> shown(chat, msgid) != null);
    }

    @Test
    public void aMutedConversationNotifiesSilentlyOrNotAtAll() throws Exception {
        String cid = boOnlineInAGroupWithAna("Quiet desk");
        // Muted with notifications still shown: the push must post a notification, but without
        // sound.
        mute(cid, true);
        ana("conv_post_message_new", "cid", cid, "message", "Shh", "msgid", "l2");
        waitFor("a notification is shown", () -> !notifications().isEmpty());
        assertEquals("muted: no sound", 0, notifications().get(0).defaults & Notification.DEFAULT_SOUND);

        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancelAll();
        // Muted with notifications off: the message must still be stored, yet no notification may
        // appear.
        mute(cid, false);
        String msgid = ana("conv_post_message_new", "cid", cid, "message", "Shh again", "msgid", "l3")
                .getJSONObject("conv").getJSONArray("conversations").getJSONObject(0).getString("messageid");
        waitFor("the message is stored", () -> column(ChatMessageProvider.contentUri, "mtext",
                "convid=? AND messageid=?", cid, msgid) != null);
        // Two more seconds of virtual time let a late notification get posted before the emptiness
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("muted with notifications off: none", notifications().isEmpty());
    }

    @Test
    public void pushesStillArriveAfterTheBrokerRestarts() throws Exception {
        String cid = boOnlineInAGroupWithAna("Wire desk");
        // The broker is killed and started again on the same port, so the app has to reconnect and
        // resubscribe by itself.
        broker.destroy();
        broker.waitFor();
        startBroker();
        String msgid = ana("conv_post_message_new", "cid", cid, "message", "Back online", "msgid", "l5")
                .getJSONObject("conv").getJSONArray("conversations").getJSONObject(0).getString("messageid");

        waitFor("the message arrives once the app has reconnected", () -> column(ChatMessageProvider.contentUri,
                "mtext", "convid=? AND messageid=?", cid, msgid) != null);
    }

    /** The row the mute dialog stores for an hour (ChatFragment.onActivityResult 143). */
    private static void mute(String cid, boolean showNotifications) {
        // One mute row holds convid, duration as an absolute expiry time in ms (now plus 3600000,
        // one hour), and the notification flag. The old row for the conversation is deleted first,
        // so only the new one applies.
        ContentValues mute = new ContentValues();
        mute.put("convid", cid);
        mute.put("duration", System.currentTimeMillis() + 3600_000L);
        mute.put("notification", showNotifications);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(MuteProvider.CONTENT_URI, "convid=?", new String[]{cid});
        resolver.insert(MuteProvider.CONTENT_URI, mute);
    }

    @Test
    public void receiptsByPushTickTheSendersMessageDeliveredThenRead() throws Exception {
        String cid = boOnlineInAGroupWithAna("Night desk");
        ChatFragment chat = openChat(cid, "Night desk");
        // sendMessage starts ChatMessageSendService, which the loop below picks out of the started
        // services.
        chat.messageInput.setText("Page one is done");
        chat.sendMessage();
        Intent send = shadowOf(chat.getActivity()).getNextStartedService();
        while (!ChatMessageSendService.class.getName().equals(send.getComponent().getClassName())) {
            send = shadowOf(chat.getActivity()).getNextStartedService();
        }
        // onHandleIntent runs here on the test thread, so the send is complete before the provider
        // is queried.
        Robolectric.buildIntentService(ChatMessageSendService.class, send).create().get().onHandleIntent(send);
        // The app assigns the message id, so it is read back from the provider by conversation and
        // text.
        String msgid = column(ChatMessageProvider.contentUri, "messageid", "convid=? AND mtext=?", cid, "Page one is done");
        waitFor("the sent message is on the screen", () -> shown(chat, msgid) != null);

        ana("conv_post_message_delivery", "cid", cid, "msgid", msgid);
        // The delivered tick is shown as getPinned() "Y" on the on-screen Message and stored as
        // received_status; the read tick is getArchived() "Y" and read_status.
        waitFor("the delivered tick", () -> "Y".equals(shown(chat, msgid).getPinned()));
        assertEquals("Y", column(ChatMessageProvider.contentUri, "received_status", "messageid=?", msgid));
        ana("conv_post_message_readreceipt", "cid", cid, "msgid", msgid);
        waitFor("the read tick", () -> "Y".equals(shown(chat, msgid).getArchived()));
        assertEquals("Y", column(ChatMessageProvider.contentUri, "read_status", "messageid=?", msgid));
    }

    @Test
    public void aReadReceiptPublishedByTheAppReachesTheConversationTopic() throws Exception {
        String cid = boOnlineInAGroupWithAna("Photo desk");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Another member's device, with the certificates the app was issued.
        Process member = new ProcessBuilder("stdbuf", "-oL", "mosquitto_sub", "-d", "-h", "127.0.0.1", "-p", "8883",
                "--cafile", new File(files, "usercalist.pem").getPath(), "--cert", new File(files, "usercert.pem").getPath(),
                "--key", new File(files, "userprivkey.pem").getPath(), "-t", "rediffedge/" + cid, "-C", "1", "-W", "20")
                .redirectErrorStream(true).start();
        // mosquitto_sub with -d prints debug lines, -C 1 exits after one message, and -W 20 exits
        // after 20 seconds in any case; stdbuf -oL makes its output line-buffered, so lines arrive
        // as they are written.
        BufferedReader heard = new BufferedReader(new InputStreamReader(member.getInputStream()));
        // Reads until the SUBACK line, so the subscription is in place before the publish; if the
        // stream ends first, the loop stops too.
        for (String line = heard.readLine(); line != null && !line.contains("SUBACK"); line = heard.readLine()) { }
        // A chat_read receipt for message id 77, which the broadcast check at the end looks for.
        String receipt = "{\"message\":{\"type\":\"chat_read\",\"conversation\":{\"conv\":{\"cid\":\"" + cid
                + "\",\"msgId\":\"77\",\"prcId\":\"bo@corp.example\",\"type\":\"chat_read\"}}}}";
        // The publish goes through the static pushService from boOnlineInAGroupWithAna, with
        // startId 2 following that start.
        Application app = RuntimeEnvironment.getApplication();
        // The intent the app starts the push service with to publish (as ChatFragment does).
        pushService.onStartCommand(new Intent(app, EdgePushService.class).setAction(EdgePushService.actionPublish)
                .putExtra("topic", "rediffedge/" + cid).putExtra("message", receipt), 0, 2);

        // The subscriber exits after its one message (-C 1) or its 20 second timeout.
        waitFor("the other member's device hears it", () -> !member.isAlive());
        // The remaining output must contain the published payload as a line of its own, exactly as
        // sent.
        assertTrue(heard.lines().anyMatch(receipt::equals));
        // Once delivered, the chat screen is told the read receipt went out.
        waitFor("the chat screen is told", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.jallenor.android.journalism.ui.ChatFragment.intent.action.PROCESS_MQTT_READ_RESPONSE_SENT"
                        .equals(i.getAction()) && "77".equals(i.getStringExtra("msgId"))));
    }

    /**
     * Opens ChatActivity with the conversation's id and name and the extras write and CONV_TYPE
     * set to 1; one second of idling lets it load before its chatFragment is returned.
     */
    private static ChatFragment openChat(String cid, String name) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", name);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.chatFragment;
    }

    private static Message shown(ChatFragment chat, String msgid) {
        // Iterates over a copy, so changes made to chat.messages while the loop runs do not
        // disturb it.
        for (Message message : new ArrayList<>(chat.messages)) {
            // The screen's Message keeps the message id in its title; null is returned when no
            // message matches.
            if (msgid.equals(message.getTitle())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void anInvitationByPushAddsTheGroupAndNotifies() throws Exception {
        // The first group only brings bo online and subscribed; the second is created afterwards,
        // so it can reach bo only by push.
        boOnlineInAGroupWithAna("Desk");
        String cid = ana("conv_create_new_conv", "convname", "Late desk", "userlist", "bo@corp.example")
                .getJSONObject("conv").getString("cid");

        // The invited group appears in bo's conversation list under the name ana gave it.
        waitFor("the group is in bo's list", () -> "Late desk".equals(
                column(ConversationListProvider.contentUri, "name", "cid=?", cid)));
        waitFor("a notification is shown", () -> !notifications().isEmpty());
        Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(cid, opens.getStringExtra("cid"));
        // The notification's intent carries the invitation text as well as the new group's cid.
        assertEquals("ana added you to Late desk", opens.getStringExtra("text"));
    }
}
