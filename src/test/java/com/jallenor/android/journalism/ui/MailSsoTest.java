/*
 * Tests sign-in through another app's stored login answer, under Robolectric with a live backend
 * stub. Before each test the service binder is installed and a UserSettingsProvider is registered
 * under the mail app's authority. Each test logs in to the stub over HTTP and writes the answer
 * into that provider. It then builds the sign-in screen or broadcasts to the receiver, and checks
 * preferences, cookies, the address book and the provider. The application's static loginResponse
 * outlives each test, so it is reset after every one.
 */
package com.jallenor.android.journalism.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.http.PrefsCookieStore;
import app.newscenter.service.NewsCenterBinder;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.receiver.SSOMailLoginReceiver;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.androidlib.RediffApplication;

import mailapp.UserSettingsProvider;

import org.apache.http.cookie.Cookie;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single sign-on from the company mail app: the mail app, signed in, keeps the server's
 * login answer in its user_settings provider (stood in for by stubs/mailapp); the sign-in screen
 * reads it and the user is logged in without typing anything.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSsoTest {

    /**
     * The provider is registered under this URI's authority, so queries and inserts on it reach
     * the UserSettingsProvider set up before each test.
     */
    private static final Uri MAIL_SETTINGS = Uri.parse("content://com.jallenor.entmail.and.user_settings/user_settings");

    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Two accounts: the second is refused in the chat-rights test and is looked for in the
        // address book after the broadcast sync.
        backend = BackendStub.start("target/stubs/backend-sso", "ana@corp.example:secret1", "bo@corp.example:secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void installMailApp() {
        // A static flag of the application, set before any screen or broadcast in the test runs.
        JournalismApplication.mailSettingsEnabled = true;
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        // The package manager entry makes the authority resolvable as the given package.
        // create(info) then makes the provider and attaches it under that authority, so resolver
        // calls on MAIL_SETTINGS reach it.
        ProviderInfo info = new ProviderInfo();
        info.authority = MAIL_SETTINGS.getAuthority();
        info.packageName = "com.jallenor.entmail.and";
        info.name = UserSettingsProvider.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(UserSettingsProvider.class).create(info);
    }

    @After
    public void uninstallMailApp() {
        // The imported answer is a static of the app, which outlives this test's application.
        JournalismApplication.loginResponse = "";
    }

    @Test
    public void signsInWithTheMailAppsLogin() throws Exception {
        JSONObject answer = mailAppLogin("ana@corp.example", "secret1");

        // Built with no intent and no typing: the screen has to read the provider row and finish
        // by itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertEquals("ana@corp.example", RediffApplication.appHelper.getString("email", null));
        JSONObject rmail = answer.getJSONObject("rmail");
        // The stored session cookies must hold exactly the values from the answer's rmail object.
        assertEquals(rmail.getString("Rsc"), cookies().get("Rsc"));
        assertEquals(rmail.getString("Rm"), cookies().get("Rm"));
        // The server takes them: a request of the signed-in user is answered.
        ServerResponse rights = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService())
                .openSession(SyncAdapter.SyncType.CONFIG_SYNC.ordinal(), new Bundle(), true);
        assertTrue(rights.success);

        // When the server ends the session the sync clears the mail app's login of this user too.
        JournalismApplication.clearMailLoginResponse(login);
        // After the clear, the provider has no rows left; the try block closes the cursor.
        try (Cursor rows = login.getContentResolver().query(MAIL_SETTINGS, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void takesTheSessionWhenTheMailAppSignsIn() throws Exception {
        mailAppLogin("ana@corp.example", "secret1");

        // The mail app tells the app after its sign-in; the app takes the session and syncs with it.
        Intent signedIn = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                SSOMailLoginReceiver.class.getName()).putExtra("loginflag", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(signedIn);
        // The address book fills only once a sync has run with the taken session, and it then
        // holds the stub's other account. This is the sign that the broadcast was handled.
        waitFor(() -> addressBook().contains("bo@corp.example"));
        assertFalse(JournalismApplication.loginResponse.isEmpty());
    }

    @Test
    public void refusesAUserWithoutChatRights() throws Exception {
        // Bo's company gives him mail but not chat: the server's answer says rbolchat 0.
        send("PUT", "http://127.0.0.1:8701/stub/rights", "{\"bo@corp.example\": {\"rbolchat\": 0}}");
        JSONObject answer = mailAppLogin("bo@corp.example", "secret2");
        // A contact is stored first, so the empty address book asserted later shows that the
        // refusal cleared it, not that it was never filled.
        ContentValues contact = new ContentValues();
        contact.put("email", "ana@corp.example");
        RuntimeEnvironment.getApplication().getContentResolver().insert(AddressBookProvider.contentUri, contact);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A single looper pass is enough: the screen must stay open, so there is no finishing to
        // wait for.
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("You are not permitted to use Rbol.\n Kindly contact your administrator.",
                message.getText().toString());
        // Nothing of the refused answer may stay. The screen stays open, the login flag and
        // loginResponse are unset, the address book is empty, and the answer's Rsc value is not in
        // the cookie store.
        assertFalse(login.isFinishing());
        assertFalse(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertEquals("", JournalismApplication.loginResponse);
        assertTrue(addressBook().isEmpty());
        assertFalse(cookies().containsValue(answer.getJSONObject("rmail").getString("Rsc")));
    }

    /** Signs in to the backend stub as the mail app does and keeps the answer as the mail app's row. */
    private static JSONObject mailAppLogin(String email, String password) throws Exception {
        // The form body URL-encodes both fields, so an @ or & in them cannot split the pair. The
        // reply is parsed as JSON and becomes the provider row.
        JSONObject answer = new JSONObject(send("POST", "http://127.0.0.1:8701/core/6.0/rjournalist?searchtype=login",
                "user_name=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")));
        putMailRow(answer);
        return answer;
    }

    private static String send(String method, String url, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, so a failing stub call fails the test. The
        // whole reply is read as UTF-8.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Maps cookie names to values; a repeated name keeps the last value seen.
     */
    private static Map<String, String> cookies() {
        Map<String, String> cookies = new HashMap<>();
        for (Cookie cookie : PrefsCookieStore.getInstance().getCookies()) {
            cookies.put(cookie.getName(), cookie.getValue());
        }
        return cookies;
    }

    private static List<String> addressBook() {
        List<String> emails = new ArrayList<>();
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AddressBookProvider.contentUri, new String[] {"email"}, null, null, null)) {
            // A null cursor yields an empty list, and try-with-resources skips closing a null
            // resource.
            while (row != null && row.moveToNext()) {
                emails.add(row.getString(0));
            }
        }
        return emails;
    }

    /**
     * Stores the row in attribute/value form, with the whole answer JSON as the value.
     */
    private static void putMailRow(JSONObject answer) {
        ContentValues row = new ContentValues();
        row.put("attribute", "loginresponse");
        row.put("value", answer.toString());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MAIL_SETTINGS, row);
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws Exception {
        // Runs up to 200 rounds. Each advances the looper clock by 1 s and then sleeps 50 ms,
        // about 10 s of real time before the timeout.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
