/*
 * Checks both ways an ended server session logs the app out. Before each test the service binder
 * is installed and the account signs in through a LOGIN session, with its credentials in a Bundle.
 * A test then tells the backend stub to expire that session and triggers either a feed load or a
 * background sync. It polls the login flag until it turns false.
 */
package com.jallenor.android.journalism.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.chat.ui.BloggerHomeFragment;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.service.SyncJobService;
import com.jallenor.androidlib.RediffApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The server ends a signed-in user's session (operator page PUT /stub/sessions/expire); the next
 * feed load (responseCode 307 -> "forcelogout") or conversation sync ("Unauthorized Access") logs
 * the app out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-expiry", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void signIn() throws Exception {
        // Granted on the shadow application so that the app's checks for these permissions pass in
        // every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle login = new Bundle();
        login.putString("user_name", "ana@corp.example");
        login.putString("password", "secret1");
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(
                SyncAdapter.SyncType.LOGIN.ordinal(), login, true)).success);
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
    }

    private static void expireSession() throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(
                "http://127.0.0.1:8701/stub/sessions/expire?email=ana@corp.example").openConnection();
        put.setRequestMethod("PUT");
        // getResponseCode sends the request. Anything but 200 means the stub did not expire the
        // session, and the test stops here.
        assertEquals(200, put.getResponseCode());
    }

    /** Runs the main looper until the app is logged out (or about 20 s pass). */
    private static void waitForLogout() throws Exception {
        // Ends early once the flag turns false. Otherwise it runs 100 rounds, each advancing the
        // looper 200 ms and sleeping 100 ms of real time (about 10 s), so background threads can
        // answer.
        for (int i = 0; i < 100 && RediffApplication.appHelper.getBoolean("rediffmp_login_done", false); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertFalse(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
    }

    @Test
    public void feedLoadAfterTheServerEndedTheSessionShowsTheLoggedOutDrawer() throws Exception {
        // The account sync a signed-in start runs (SyncAdapter ALL) brings the server's config and menu.
        ServiceHelper.getService().openSession(SyncAdapter.SyncType.CONFIG.ordinal(), new Bundle(), true);
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // performIdentifierAction returns true only if an item with this id exists and was
        // performed, so this also checks that the config brought the item.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1200, 0));
        // Two seconds of looper time let the chosen screen settle in content_frame before the stub
        // ends the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        expireSession();

        // The list's next load (load more) is answered responseCode 307.
        ((BloggerHomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).loadBloggers();
        waitForLogout();
        // Runs what the logout posted to the main looper before the drawer is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = main.navigationView.getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        assertTrue("the logged-out drawer: " + items, items.contains("Login"));
    }

    @Test
    public void conversationSyncAfterTheServerEndedTheSessionLogsOut() throws Exception {
        expireSession();
        // The background sync job's incremental conversation sync is answered "Unauthorized Access".
        Robolectric.buildService(SyncJobService.class).create().get().startSync(0L);
        waitForLogout();
        // The logout flag is checked in addition to the cleared login flag.
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_logout_done", false));
    }
}
