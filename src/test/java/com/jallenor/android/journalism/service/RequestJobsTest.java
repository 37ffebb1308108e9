/*
 * Tests that the alarm-driven sync fetches the messages newer than the newest stored one and asks
 * for a notification for each. The setup logs in as the first account, creates a group with the
 * second account, and lists conversations so the group is stored locally. It then posts one
 * message and fetches the message page, so exactly one message is stored. Between logins it waits
 * more than a second, because message times are whole seconds, and posts two messages as the
 * second account. Back on the first account, it runs AlarmSyncService's onHandleIntent directly.
 * It then checks the stored texts in time order and the "chatBroadcastShowNotification" broadcasts
 * recorded by the shadow application.
 */
package com.jallenor.android.journalism.service;

import static app.BackendStub.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import app.BackendStub;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.scheduler.AlarmSyncService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs made to work by the request types answered last (stubs/backend_chat.py conv_sync_msgs_list). */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

    private static final String ANA = "ana@corp.example";
    private static final String BO = "bo@corp.example";
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-requests-test", ANA + ":secret1", BO + ":secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        BackendStub.bindService();
    }

    private static void login(String email) throws Exception {
        // The password is picked by the address: the first account's for that address, the second
        // account's for any other.
        BackendStub.login(email, email.equals(ANA) ? "secret1" : "secret2");
    }

    private static void post(String cid, String text) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("cid", cid);
        bundle.putString("message", text);
        // The local message id is built from the text, so each post in one test needs its own
        // text.
        bundle.putString("msgid", "local-" + text);
        assertTrue(request(SyncAdapter.SyncType.CONV_POST_MESSAGE_NEW, bundle).success);
    }

    private static List<String> stored(String cid) {
        List<String> texts = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatMessageProvider.contentUri,
                new String[]{"mtext"}, "convid=?", new String[]{cid}, "time")) {
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
        }
        return texts;
    }

    @Test
    public void alarmSyncPullsTheMessagesMissedSinceTheNewestStoredOneAndAnnouncesThem() throws Exception {
        // Ana's phone holds her group with Bo and its one message.
        login(ANA);
        Bundle group = new Bundle();
        group.putString("conv_type", "createconversation");
        group.putInt("conv_type_id", 1790);
        group.putString("convname", "Desk");
        group.putString("userlist", BO);
        String cid = request(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV, group).email;
        Bundle list = new Bundle();
        list.putString("conv_type", "listconversation");
        list.putInt("conv_type_id", 1793);
        // -1 is passed as the last sync time, as given.
        list.putLong("LAST_SYNC_TIME", -1L);
        assertTrue(request(SyncAdapter.SyncType.CONV_GET_CONV_LIST, list).success);
        post(cid, "before");
        Bundle page = new Bundle();
        page.putString("cid", cid);
        assertTrue(request(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW, page).success);
        // After the page fetch, exactly one message is stored locally.
        assertEquals(List.of("before"), stored(cid));

        // Bo writes twice while Ana's phone is away; message times are whole seconds.
        Thread.sleep(1100);
        login(BO);
        post(cid, "missed one");
        post(cid, "missed two");
        login(ANA);

        Intent alarm = new Intent();
        // An empty intent is enough, and onHandleIntent runs on the test thread, so everything has
        // been stored when it returns.
        Robolectric.buildIntentService(AlarmSyncService.class, alarm).create().get().onHandleIntent(alarm);

        assertEquals(List.of("before", "missed one", "missed two"), stored(cid));
        // Each missed message asks for a chat notification (ChatBroadcastReceiver posts it).
        List<String> announced = new ArrayList<>();
        // Every broadcast sent during the test is recorded. Only the notification action is
        // checked, and its sender must be the second account.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("chatBroadcastShowNotification".equals(sent.getAction())) {
                assertEquals(BO, sent.getStringExtra("sender"));
                announced.add(sent.getStringExtra("mtext"));
            }
        }
        assertEquals(List.of("missed one", "missed two"), announced);
    }
}
