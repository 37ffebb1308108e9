/*
 * Runs, one after another, the request types that no screen sends, all through the service binder
 * against a stub with two accounts. The test binds a freshly created service itself because the
 * class has no per-test setup. It first logs in as the first account, creates a conversation with
 * the second account, and posts two messages. This yields the conversation and message ids that
 * later cases need. Each case in the map is then sent with string-only extras. The case fails with
 * its type and the server's error text unless a successful response comes back.
 */
package com.jallenor.android.journalism.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter.SyncType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** The dispatch cases of RediffNewsCenterService.performRequest that no screen sends. */
@RunWith(RobolectricTestRunner.class)
public class DispatchCasesTest {

    private static final String ANA = "ana@corp.example";
    private static final String BO = "bo@corp.example";
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-dispatch-test", ANA + ":secret1", BO + ":secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    /**
     * values are read as key, value pairs. For example, ("cid", "x", "msgid", "y") puts two
     * strings into the Bundle. An odd count makes values[i + 1] run past the end of the array.
     * Only strings are put, never ints.
     */
    private static ServerResponse request(SyncType type, String... values) throws Exception {
        Bundle bundle = new Bundle();
        for (int i = 0; i < values.length; i += 2) {
            bundle.putString(values[i], values[i + 1]);
        }
        return (ServerResponse) ServiceHelper.getService().openSession(type.ordinal(), bundle, true);
    }

    @Test
    public void eachDispatchCaseNoScreenSendsComesBackParsedFromTheBackend() throws Exception {
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        // The service is bound here because this class has no @Before method.
        ServiceHelper.setService(service.onBind(new Intent()));
        assertTrue(request(SyncType.LOGIN, "user_name", ANA, "password", "secret1").success);
        // The conversation id comes back in the response's email field.
        String cid = request(SyncType.CONV_CREATE_NEW_CONV, "conv_type", "createconversation", "convname", "Desk",
                "userlist", BO).email;
        // statusMessage carries the message id assigned to the post, which the review case refers
        // to.
        String msgid = request(SyncType.CONV_POST_MESSAGE_NEW, "cid", cid, "message", "hello", "msgid", "local-1").statusMessage;
        assertTrue(request(SyncType.CONV_POST_MESSAGE_NEW, "cid", "topic.Metro", "message", "new line", "msgid", "local-2").success);

        // A LinkedHashMap runs the cases in the order listed, so failures are reported in a
        // predictable order.
        Map<SyncType, String[]> cases = new LinkedHashMap<>();
        cases.put(SyncType.CONVERSATIONS, new String[]{"type_string", "1700", "story_launch_scenario", "0"});
        cases.put(SyncType.MONEY_SNS, new String[]{"blogger_api_sns", "bank"});
        cases.put(SyncType.CONV_1_TO_1, new String[]{"userlist", BO});
        cases.put(SyncType.CONV_INVITE, new String[]{"email", "carl@corp.example", "rowid", "7"});
        cases.put(SyncType.CONV_SYNC_UPDATES, new String[0]);
        cases.put(SyncType.CONV_MESSAGE_REVIEW, new String[]{"cid", cid, "msgid", msgid, "visible", "Y"});
        cases.put(SyncType.CONV_LIST_FOLLOWER, new String[0]);
        cases.put(SyncType.GURU_SUGGESTION, new String[]{"blogger_api_sns", "rao"});
        cases.put(SyncType.HOME_TRENDING, new String[0]);
        for (Map.Entry<SyncType, String[]> c : cases.entrySet()) {
            ServerResponse response = request(c.getKey(), c.getValue());
            // The message names the failing type and the server's error string, or null when there
            // was no response at all.
            assertTrue(c.getKey() + ": " + (response == null ? null : response.errorString), response != null && response.success);
        }
    }
}
