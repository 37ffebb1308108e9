/*
 * Robolectric tests that drive the app's voice and video call screens end to end against a local
 * backend process started once for the class. Each test signs in through the bound request service
 * and triggers a call from the UI or from the SIP peer helper. It then reads the screens, the
 * call-log providers and the notifications. Both accounts share one app process, so tests switch
 * sign-in and clear call state to play the receiving phone. Server replies arrive asynchronously,
 * so helpers like waitFor advance the main looper while polling.
 */
package app.call;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.BackendStub;
import app.chat.message.Conversation;
import app.chat.message2.ServiceHelper;
import app.chat.ui.ChatListFragment2;
import app.chat.ui.ConversationFragment;
import app.response.ServerResponse;
import app.sip.service.SipManager;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.jitsi.RediffJitsiCallActivity;
import com.jallenor.android.journalism.jitsi.RediffJitsiMeetViewActivity;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.JitsiCallProvider;
import com.jallenor.android.journalism.provider.SipCallProvider;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.sipcall.CallActivity;
import com.jallenor.android.journalism.sipcall.SipService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The calling jobs: SIP voice calls (SipService, SipManager, SipCall, CallActivity; the device's
 * telephony engine is the stand-in in stubs/pjsua2, whose RemoteParty plays the other phone) and
 * video calls (signals as chat messages through stubs/backend.py, the ringing screen, the meeting
 * view at host_video_room served by stubs/backend_calls.py).
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * The callee's SIP address on the local SIP host; tests pass it to RemoteParty to answer or
     * hang up as the callee, and to makeCall to dial it.
     */
    private static final String BO = "sip:447700900002@127.0.0.1:8704";
    /**
     * Shared by all tests, so conversations and messages one test creates stay on the server for
     * the next.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Two accounts, each given as user:password; the login calls below use these credentials.
        backend = BackendStub.start("target/stubs/backend-calls-test", "ana@corp.example:secret1", "bo@corp.example:secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Waiting after destroy makes sure the process has exited and released its port before the
        // class finishes.
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Rebinding before every test gives each test its own request service.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        // The phone's default ringtone, which the ringing screens play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Checks the condition before each round, for up to 60 rounds. Each round sleeps 100 ms of
        // real time for the backend and advances the main looper 500 ms of virtual time. That is
        // roughly 6 s real and 30 s virtual before the final assert fails.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs only tasks already due; unlike waitFor, it doesn't move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A group with Bo, as the conversation list's new-group action asks the server for it. */
    private static String createGroup(String name) throws Exception {
        // The conversation is created on the server first; the request fields mirror what the
        // new-group action sends.
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", name);
        extras.putString("userlist", "bo@corp.example");
        ServerResponse created = request(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV, extras);
        assertTrue(created.success);
        // The list request then pulls the conversation list from the server, so the local copy
        // includes the new group.
        Bundle list = new Bundle();
        list.putString("conv_type", "listconversation");
        list.putInt("conv_type_id", 1793);
        list.putLong("LAST_SYNC_TIME", -1L);
        request(SyncAdapter.SyncType.CONV_GET_CONV_LIST, list);
        // The create response carries the new conversation's id in its email field.
        return created.email;
    }

    private static ChatActivity openChat(String cid, String name) {
        Intent open = new Intent(app(), ChatActivity.class);
        open.putExtra("cid", cid);
        open.putExtra("convname", name);
        open.putExtra("admin", 1);
        open.putExtra("write", 1);
        open.putExtra("CONV_TYPE", 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Advancing one second of virtual time lets the screen's posted work finish before tests
        // use chatFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Ana signed in with a verified number; the home screen's restartSipService starts the SIP service. */
    private static ServiceController<SipService> startSip() throws Exception {
        // The SIP service needs a signed-in user and a verified number, which are stored here
        // before restartSipService runs.
        login("ana@corp.example", "secret1");
        RediffApplication.appHelper.setString("user_verify_number_cc", "+44");
        RediffApplication.appHelper.setString("user_verify_number", "7700900001");
        JournalismApplication.restartSipService(app());
        Intent started;
        // Other services may be started first, so started intents are drained until the SipService
        // one appears.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!SipService.class.getName().equals(started.getComponent().getClassName()));
        // Building the service with the captured intent and calling onStartCommand reproduces the
        // system's handling of that start request.
        return Robolectric.buildService(SipService.class, started).create().startCommand(0, 1);
    }

    /** The call screen the app started, as the user sees it. */
    private static CallActivity callScreen() {
        // Consumes the next started activity, so each call screen must be fetched once and in
        // order.
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), shown.getComponent().getClassName());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shown).setup().get();
        idle();
        return screen;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int loggedCallType(String phone) {
        // Takes the first matching row, which is why each test uses a distinct number.
        try (Cursor row = app().getContentResolver().query(SipCallProvider.CONTENT_URI, null, "phoneno=?", new String[]{phone}, null)) {
            assertTrue("the call log has the call with " + phone, row.moveToFirst());
            return row.getInt(row.getColumnIndex("calltype"));
        }
    }

    @Test
    public void signedInUserRegistersAtTheSipHostAndUnregistersWhenTheServiceStops() throws Exception {
        ServiceController<SipService> sip = startSip();
        // The manager is kept before destroy so the check after stopping reaches the same object.
        SipManager manager = sip.get().sipManager;
        assertTrue(SipService.getInstance().isRegistered());
        sip.destroy();
        assertFalse(manager.isRegistered());
    }

    @Test
    public void voiceCallFromAConversationRingsConnectsHangsUpAndIsLogged() throws Exception {
        startSip();
        String cid = createGroup("Desk");
        ChatActivity chat = openChat(cid, "Desk");
        // Opens the group's details screen, which hosts the participant actions.
        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_group_info));
        idle();
        ConversationFragment details = (ConversationFragment) chat.getSupportFragmentManager()
                .findFragmentByTag(ConversationFragment.class.getSimpleName());
        // The participant menu's "Call <name>" with Bo's number from the address book.
        details.callNumber("07700 900002");

        CallActivity screen = callScreen();
        // Before the far end answers, the state reads Ringing and the hang-up button is labelled
        // Cancel.
        assertEquals("Ringing", text(screen, R.id.textViewCallState));
        assertEquals("Cancel", text(screen, R.id.buttonHangup));

        // The peer helper answers as the callee, which moves the call to CONFIRMED.
        RemoteParty.answer(BO);
        idle();
        assertEquals("CONFIRMED", text(screen, R.id.textViewCallState));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonAddCall).getVisibility());

        screen.findViewById(R.id.buttonHangup).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // The number dialled in national form is logged in international form, as an outgoing
        // call.
        assertEquals(app.sip.service.CallType.OUTGOING_CALL.ordinal(), loggedCallType("+447700900002"));
    }

    @Test
    public void incomingVoiceCallRingsIsAcceptedAndLoggedWhenTheCallerHangsUp() throws Exception {
        startSip();
        // The peer helper places an incoming call from a number no other test uses.
        RemoteParty.call("sip:447700900003@127.0.0.1:8704");
        idle();
        CallActivity screen = callScreen();
        assertEquals("Incoming call..", text(screen, R.id.textViewCallState));
        assertEquals("+447700900003", text(screen, R.id.textViewPeer));

        screen.findViewById(R.id.buttonAccept).performClick();
        idle();
        assertEquals("CONFIRMED", text(screen, R.id.textViewCallState));
        // Once accepted, the accept button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonAccept).getVisibility());

        RemoteParty.hangUp("sip:447700900003@127.0.0.1:8704");
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(app.sip.service.CallType.INCOMING_CALL.ordinal(), loggedCallType("+447700900003"));
    }

    @Test
    public void callGivenUpBeforeItIsAnsweredIsAMissedCallWithANotification() throws Exception {
        startSip();
        RemoteParty.call("sip:447700900004@127.0.0.1:8704");
        idle();
        CallActivity screen = callScreen();

        // The caller gives up before anyone accepts.
        RemoteParty.hangUp("sip:447700900004@127.0.0.1:8704");
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(app.sip.service.CallType.MISSED_CALL.ordinal(), loggedCallType("+447700900004"));
        // The missed-call notice is looked up by the notification id it is posted under.
        Notification missed = shadowOf((NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(14);
        assertNotNull("missed-call notification", missed);
        assertEquals("Missed call from +447700900004", shadowOf(missed).getContentText().toString());
    }

    @Test
    public void peopleAddedToACallAreCalledInUpToFive() throws Exception {
        startSip();
        // Dials the callee straight through the service, bypassing the chat screens.
        SipService.getInstance().makeCall(BO);
        CallActivity screen = callScreen();
        RemoteParty.answer(BO);
        idle();

        // The add-people dialog's choice: four contacts with numbers.
        ArrayList<Conversation> chosen = new ArrayList<>();
        // i runs from 5 to 8, so the same digit completes both the contact's phone number and the
        // SIP user the test answers for later.
        for (int i = 5; i <= 8; i++) {
            ContentValues contact = new ContentValues();
            contact.put("displayname", "Reporter " + i);
            contact.put("phoneno", "07700 90000" + i);
            contact.put("invitestate", 3);
            Uri row = app().getContentResolver().insert(ContactsMapProvider.contentUri, contact);
            Conversation person = new Conversation();
            // Only rowId is filled in, linking each choice to the contact row just inserted.
            person.rowId = Integer.parseInt(row.getLastPathSegment());
            chosen.add(person);
        }
        screen.onUsersSelected(chosen);
        // One existing call plus four new ones gives five active calls.
        assertEquals(5, SipManager.activeCalls.size());
        for (int i = 5; i <= 8; i++) {
            RemoteParty.answer("sip:44770090000" + i + "@127.0.0.1:8704");
        }
        idle();
        // After all four answer, the screen lists five participants.
        assertEquals(5, screen.callUsers.size());

        // At five, the add button shows the limit toast and opens no picker, so the fragment
        // manager stays empty.
        screen.findViewById(R.id.buttonAddCall).performClick();
        assertEquals("Maximum number of users per call limit reached", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.getSupportFragmentManager().getFragments().size());
    }

    /** The chat messages of the conversation as the signed-in user fetches them: the call signals. */
    private static Intent lastSignal(String cid) throws Exception {
        // Fetching first syncs the conversation's messages from the server into the local provider
        // for the signed-in account.
        Bundle bundle = new Bundle();
        bundle.putString("cid", cid);
        bundle.putString("offset", "0");
        request(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW, bundle);
        // Sorted newest first by messageid, so the first row is the latest call signal.
        try (Cursor row = app().getContentResolver().query(ChatMessageProvider.contentUri, null,
                "convid=? AND mtext LIKE 'appVideoCall:%'", new String[]{cid}, "messageid DESC")) {
            assertTrue("a call signal reached the server", row.moveToFirst());
            // Delivered as the real-time path hands a chat message to ChatVideoCallReceiver.
            Intent signal = new Intent("CHAT_VIDEO_CALL");
            signal.putExtra("mtext", row.getString(row.getColumnIndex("mtext")));
            signal.putExtra("cid", cid);
            signal.putExtra("sender", row.getString(row.getColumnIndex("sender")));
            signal.putExtra("senderName", row.getString(row.getColumnIndex("senderName")));
            signal.putExtra("messageid", row.getString(row.getColumnIndex("messageid")));
            // The stored time is multiplied by 1000 into the millisecond value the receiver
            // compares with the current clock.
            signal.putExtra("time", row.getLong(row.getColumnIndex("time")) * 1000L);
            return signal;
        }
    }

    /** Waits until the conversation's latest call signal on the server is text. */
    private static void waitForSignal(String cid, String text) throws Exception {
        waitFor(() -> {
            try {
                return lastSignal(cid).getStringExtra("mtext").equals(text);
            } catch (Exception | AssertionError notYet) {
                return false;
            }
        });
    }

    /** Ana's invitation for the conversation's room has reached the server. */
    private static void invitationSent(String cid) throws Exception {
        // The expected invitation is the prefix followed by the room id that CallUtils derives
        // from the video room host plus the conversation id.
        waitForSignal(cid, "appVideoCall:" + CallUtils.toRoomId(app().getString(R.string.host_video_room) + cid));
    }

    private static RediffJitsiCallActivity ringingScreen() {
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(RediffJitsiCallActivity.class.getName(), shown.getComponent().getClassName());
        RediffJitsiCallActivity screen = Robolectric.buildActivity(RediffJitsiCallActivity.class, shown).setup().get();
        idle();
        return screen;
    }

    private static int videoCallType(String cid) {
        // Takes the latest log row for the conversation, because several calls can share a cid.
        try (Cursor row = app().getContentResolver().query(JitsiCallProvider.CONTENT_URI, null, "cid=?", new String[]{cid}, "_id DESC")) {
            assertTrue("the call log has the video call", row.moveToFirst());
            return row.getInt(row.getColumnIndex("callType"));
        }
    }

    @Test
    public void videoCallFromAConversationRingsTheOtherSideWhoAcceptsAndJoinsTheRoom() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = createGroup("Video desk");
        ChatActivity chat = openChat(cid, "Video desk");
        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        RediffJitsiCallActivity calling = ringingScreen();
        assertEquals("Cancel", text(calling, R.id.btn_hangup_call));
        // The outgoing video call is logged as soon as the ringing screen opens, before anyone
        // answers.
        assertEquals(CallType.OUTGOING_CALL.code, videoCallType(cid));

        // Waits until the invitation is on the server, because the other side fetches it from
        // there.
        invitationSent(cid);

        // Bo's phone: no call going on, the invitation arrives as a chat message.
        CallUtils.clearCallState(app());
        // The same process now plays the callee's phone, so the session switches to the second
        // account.
        login("bo@corp.example", "secret2");
        // The fetched signal is delivered as a broadcast, which is what opens the ringing screen.
        app().sendBroadcast(lastSignal(cid));
        idle();
        RediffJitsiCallActivity ringing = ringingScreen();
        assertEquals("Group call on Video desk started by", text(ringing, R.id.tv_grp_name));
        assertEquals("ana@corp.example", text(ringing, R.id.tv_call_name));
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.btn_accept_call).getVisibility());

        ringing.findViewById(R.id.btn_accept_call).performClick();
        Intent meeting = shadowOf(app()).getNextStartedActivity();
        assertEquals(RediffJitsiMeetViewActivity.class.getName(), meeting.getComponent().getClassName());
        RediffJitsiMeetViewActivity room = Robolectric.buildActivity(RediffJitsiMeetViewActivity.class, meeting).setup().get();
        // The meeting screen's content root holds a WebView as its first child; its last loaded
        // URL is the room.
        String roomUrl = shadowOf((WebView) ((ViewGroup) room.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(roomUrl, roomUrl.startsWith(app().getString(R.string.host_video_room)));
        // Fetches the room page from the backend over the network to check that it names the
        // group.
        try (InputStream page = new URL(roomUrl).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Video room: Video desk"));
        }
        // The newest log row for the cid is now the callee's incoming entry, added after the
        // caller's outgoing one.
        assertEquals(CallType.INCOMING_CALL.code, videoCallType(cid));
        // The Calls page (the 1722 tab of ChatPagerAdapter) lists it.
        ChatListFragment2 calls = new ChatListFragment2();
        // Hosting the list in an activity makes it load its calls.
        Robolectric.buildActivity(BloggerActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(android.R.id.content, calls).commitNow();
        // Loading is asynchronous, so the test waits for the adapter to have rows.
        waitFor(() -> calls.adapter != null && calls.adapter.getItemCount() > 0);
        assertEquals("ana@corp.example", calls.chatList.get(0).name);
        // Accepting also posts the accepted signal back into the conversation for the caller.
        waitForSignal(cid, "appVideoCall:accepted");
    }

    /** Ana's one-to-one conversation with Bo, opened from the chat list. */
    private static String oneToOne() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("userlist", "bo@corp.example");
        // Creates the one-to-one conversation on the server, then lists conversations so the local
        // copy has it.
        assertTrue(request(SyncAdapter.SyncType.CONV_1_TO_1_NEW, bundle).success);
        Bundle list = new Bundle();
        list.putString("conv_type", "listconversation");
        list.putInt("conv_type_id", 1793);
        list.putLong("LAST_SYNC_TIME", -1L);
        request(SyncAdapter.SyncType.CONV_GET_CONV_LIST, list);
        // The id is fixed by the test rather than read from the response.
        return "ana@corp.example_1_1_bo@corp.example";
    }

    /** Bo's ringing screen answers (the message its accept / reject button posts); Ana's phone gets it. */
    private static void boAnswers(String cid, String answer) throws Exception {
        // The callee's answer is sent under the callee's sign-in.
        login("bo@corp.example", "secret2");
        CallUtils.sendMessage(CallUtils.createMessageBundle(cid, answer));
        // Waiting for the server copy keeps the test from switching back before the answer is
        // stored.
        waitForSignal(cid, answer);
        // Back as the caller, the fetched answer is delivered as a broadcast to the caller's
        // ringing screen.
        login("ana@corp.example", "secret1");
        app().sendBroadcast(lastSignal(cid));
        idle();
    }

    @Test
    public void callersRingingScreenClosesOnRejectionAndOpensTheRoomOnAcceptance() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = oneToOne();
        ChatActivity chat = openChat(cid, "Bo");
        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        RediffJitsiCallActivity calling = ringingScreen();
        invitationSent(cid);
        // A rejection closes the caller's ringing screen with a toast.
        boAnswers(cid, "appVideoCall:rejected");
        assertTrue(calling.isFinishing());
        assertEquals("Call has been Rejected.So ending call", ShadowToast.getTextOfLatestToast());

        // The second attempt opens a new ringing screen. Waiting for its invitation again ensures
        // the answer below follows the new invite, not the earlier rejection.
        chat.chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        calling = ringingScreen();
        invitationSent(cid);
        boAnswers(cid, "appVideoCall:accepted");
        assertTrue(calling.isFinishing());
        Intent meeting = shadowOf(app()).getNextStartedActivity();
        assertEquals(RediffJitsiMeetViewActivity.class.getName(), meeting.getComponent().getClassName());
        // Here the room URL is checked from the intent extra rather than from a WebView.
        assertTrue(meeting.getStringExtra("ROOM_URL").startsWith(app().getString(R.string.host_video_room)));
    }

    @Test
    public void inviteSeenAfterAMinuteOrDuringACallIsAMissedCall() throws Exception {
        login("ana@corp.example", "secret1");
        String cid = oneToOne();
        openChat(cid, "Bo").chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        ringingScreen();
        invitationSent(cid);

        // Bo's phone sees the invitation two minutes late: no ringing, a missed call and its notice.
        CallUtils.clearCallState(app());
        login("bo@corp.example", "secret2");
        Intent late = lastSignal(cid);
        // Moved two minutes into the past, beyond the one-minute window the test name gives.
        late.putExtra("time", System.currentTimeMillis() - 120000L);
        app().sendBroadcast(late);
        idle();
        // Null means no ringing screen was started.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        assertEquals(CallType.MISSED_CALL.code, videoCallType(cid));
        assertNotNull("missed video call notification",
                shadowOf((NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(16));

        // Already in a call: the caller is told "busy" and no ringing screen opens.
        new PrefsHelper(app()).putBoolean("jitsiPref", "isCallOngoing", true);
        // A fresh fetch carries the stored time, so only the ongoing-call flag differs from a
        // normal invite.
        app().sendBroadcast(lastSignal(cid));
        // The busy reply is posted back to the server, where the caller would fetch it.
        waitForSignal(cid, "appVideoCall:busy");
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }
}
