/*
 * Drives background work the framework starts: the sync adapter under the app's account, the
 * market and contact alarms, the connectivity and screen receivers, the home-screen widget and the
 * update screen. One backend stub process serves the whole class, and the tests also reach it
 * directly over HTTP on a local port to change its config or publish an app file. Alarms are found
 * and fired through Robolectric's AlarmManager shadow, and queued service starts are taken from
 * the application shadow. Each service's handler is then called directly on the test thread. Most
 * tests check the outcome by counting rows through the app's content providers.
 */
package com.jallenor.android.journalism.receiver;

import static app.BackendStub.request;
import static app.BackendStub.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.BackendStub;
import app.res.ViewIds;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.EdgeAppWidgetProvider;
import com.jallenor.android.journalism.provider.MarketSharesProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.service.ContactFetchService;
import com.jallenor.android.journalism.service.PingsService;
import com.jallenor.android.journalism.sync.SyncService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.network.sync.SyncAuthenticatorService;
import com.jallenor.androidlib.provider.SettingsProvider;
import com.jallenor.androidlib.support.updater.WakefulIntentService;
import com.jallenor.androidlib.ui.AppUpdateActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Background jobs started by the framework: the sync adapter, the market and contact alarms, the
 * reconnect and wake-up receivers, the home-screen widget and the update screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * The stub is shared by all tests in the class and is started and stopped around the class.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Two accounts are seeded in user:password form: the device's user and the other member.
        backend = BackendStub.start("target/stubs/backend-sync-jobs", "ana@corp.example:secret1", "bo@corp.example:secret2");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // waitFor blocks until the stub has exited, not just until it has been told to stop.
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // This runs before each test because Robolectric gives every test a new application.
        BackendStub.bindService();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void put(String path, byte[] body) throws Exception {
        // The request goes straight to the stub and bypasses the app. Any answer other than 200
        // fails the test.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8701" + path).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, put.getResponseCode());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm set for that receiver and lets its broadcast reach the receiver. */
    private static void fireAlarm(Class<?> receiver) {
        // Unlike a lookup that returns null, this fails at once when no alarm targets the
        // receiver. The last test in the market alarm check relies on that failure. Only the first
        // matching alarm is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                alarms().fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm is set for " + receiver.getSimpleName());
    }

    /** The next start of that service (the app's own start starts others first). */
    private static Intent startedService(Class<?> service) {
        // Each call removes the start it returns, so starts of other services seen on the way are
        // dropped.
        for (Intent started = shadowOf(app()).getNextStartedService(); started != null;
                started = shadowOf(app()).getNextStartedService()) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static int count(Uri uri, String where, String... args) {
        // where may be null to count every row. A null cursor counts as 0.
        try (Cursor rows = app().getContentResolver().query(uri, null, where, args, null)) {
            return rows == null ? 0 : rows.getCount();
        }
    }

    /** A value of the server config as the app stored it (SettingsJsonParser). */
    private static String storedSetting(String key) {
        // Null means the key was never stored or the provider returned no cursor.
        try (Cursor row = app().getContentResolver().query(SettingsProvider.contentUri, new String[]{"Value"},
                "Key=?", new String[]{key}, null)) {
            return row != null && row.moveToFirst() ? row.getString(0) : null;
        }
    }

    private static void setServerConfig(String key, String value) throws Exception {
        // The stub's current config is read and one attribute under @attributes is changed. The
        // whole object is then written back, so its other keys stay as they were.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8701/stub/config").openConnection();
        JSONObject config = new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        config.getJSONObject("@attributes").put(key, value);
        put("/stub/config", config.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void syncAdapterRunsUnderTheAppsAccountAndAppliesTheServerConfigOnlyWhenLoggedIn() throws Exception {
        // The framework binds the account type's authenticator; the app's start added its account and
        // asked the framework for a sync.
        assertNotNull(Robolectric.buildService(SyncAuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator")));
        Account[] accounts = AccountManager.get(app()).getAccountsByType(app().getPackageName());
        assertEquals(1, accounts.length);
        // The sync request must be recorded against the settings authority for that account.
        assertTrue(ShadowContentResolver.getStatus(accounts[0], SettingsProvider.authority).syncRequests > 0);
        // The server now announces SyncCount=33. Whether the app stores it shows whether the
        // config was applied.
        setServerConfig("SyncCount", "33");

        // The framework runs the adapter of SyncService (no toUpdate extra: ALL).
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        // The adapter is called directly, as the framework would, with empty extras and no
        // provider client.
        SyncService.syncAdapter.onPerformSync(accounts[0], new Bundle(), SettingsProvider.authority, null, new SyncResult());
        assertNull("logged out: nothing is synced", storedSetting("SyncCount"));
        // Even a run that synced nothing writes the lastSync time.
        assertTrue("the run is recorded", PreferenceManager.getDefaultSharedPreferences(app()).getLong("lastSync", 0) > 0);

        login("ana@corp.example", "secret1");
        // The same call after login must now bring in and store the changed value.
        SyncService.syncAdapter.onPerformSync(accounts[0], new Bundle(), SettingsProvider.authority, null, new SyncResult());
        assertEquals("33", storedSetting("SyncCount"));
    }

    @Test
    public void marketAlarmRefreshesTheMarketMoversAndSetsTheNextAlarm() throws Exception {
        // The market screen turns the periodic refresh on (MarketFragment).
        PingsService.scheduleAlarm(app());
        fireAlarm(PingsOnAlarmReceiver.class);
        // The wake lock is taken in the receiver and has to stay held until the service's work
        // ends.
        assertTrue("the receiver holds the device awake", WakefulIntentService.getLock(app()).isHeld());
        Intent started = startedService(PingsService.class);
        assertNotNull("the receiver started the service", started);

        // The service's worker thread runs onHandleIntent (protected in WakefulIntentService).
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(PingsService.class, started).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
        assertTrue("gainers and losers are stored", count(MarketSharesProvider.CONTENT_URI, null) > 0);
        // The service releases the lock when its work is done.
        assertFalse("the lock is released", WakefulIntentService.getLock(app()).isHeld());
        fireAlarm(PingsOnAlarmReceiver.class); // the one-shot alarm fired above was set again for the next refresh
    }

    @Test
    public void contactAlarmFetchesTheAddressBookWhenLoggedIn() throws Exception {
        // JournalismApplication's start sets the alarm for a logged-in user.
        ContactAlarmReceiver.scheduleContactFetch(app());
        fireAlarm(ContactAlarmReceiver.class);
        // This also consumes any start of the fetch service, so the later lookup sees only the
        // logged-in run.
        assertNull("logged out: no fetch", startedService(ContactFetchService.class));

        login("ana@corp.example", "secret1");
        fireAlarm(ContactAlarmReceiver.class);
        Intent started = startedService(ContactFetchService.class);
        assertNotNull("the receiver started the fetch", started);
        Robolectric.buildIntentService(ContactFetchService.class, started).create().get().onHandleIntent(started);
        // Exactly one address-book row must carry the other user's address.
        assertEquals("bo, the other user, is a contact", 1,
                count(AddressBookProvider.contentUri, "email=?", "bo@corp.example"));
    }

    /** ana's message written while offline: queued, not sent yet. */
    private static String queueMessage(String text) throws Exception {
        login("ana@corp.example", "secret1");
        Bundle extras = new Bundle();
        extras.putString("conv_type", "createconversation");
        extras.putInt("conv_type_id", 1790);
        extras.putString("convname", "Desk " + text);
        extras.putString("userlist", "bo@corp.example");
        // The group is created on the server so the queued message has a conversation to go to.
        String cid = request(SyncAdapter.SyncType.CONV_CREATE_NEW_CONV, extras).email;
        ContentValues row = new ContentValues();
        row.put("convid", cid);
        // nanoTime keeps local message ids distinct when several messages are queued in one run.
        row.put("messageid", "local-" + System.nanoTime());
        row.put("mtext", text);
        // N marks the message as not yet sent, with no retries used.
        row.put("send_status", "N");
        row.put("visible", "Y");
        row.put("attachment", 0);
        row.put("retry_count", 0);
        row.put("time", System.currentTimeMillis());
        app().getContentResolver().insert(ChatMessageProvider.contentUri, row);
        return cid;
    }

    private static void runSendService() {
        Intent started = startedService(ChatMessageSendService.class);
        assertNotNull("the queued messages are sent", started);
        // The handler runs with the intent the receiver sent.
        Robolectric.buildIntentService(ChatMessageSendService.class, started).create().get().onHandleIntent(started);
    }

    private static int sent(String cid, String text) {
        // Only rows in that conversation with that text and send_status Y are counted.
        return count(ChatMessageProvider.contentUri, "convid=? AND mtext=? AND send_status='Y'", cid, text);
    }

    @Test
    public void reconnectSendsQueuedMessages() throws Exception {
        String cid = queueMessage("Filed from the train");
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The extra describes a connected Wi-Fi network, the case the receiver reacts to.
        connected.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        runSendService();
        assertEquals(1, sent(cid, "Filed from the train"));
    }

    @Test
    public void wakingTheScreenSendsQueuedMessagesButNotWhileTheDeviceSleeps() throws Exception {
        String cid = queueMessage("Filed at dawn");
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        // The device is set non-interactive before the screen-off broadcast, so the receiver sees
        // it asleep.
        shadowOf(power).setIsInteractive(false);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // No send may be started while the device sleeps.
        assertNull("asleep: nothing is sent", startedService(ChatMessageSendService.class));

        // Interactive again, then screen on: the queued message must be sent.
        shadowOf(power).setIsInteractive(true);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        runSendService();
        assertEquals(1, sent(cid, "Filed at dawn"));
    }

    @Test
    public void homeScreenWidgetShowsTheNewestStoryAndOpensTheApp() throws Exception {
        Bundle trending = new Bundle();
        trending.putInt("story_launch_scenario", 0);
        trending.putInt("story_api_type", 3000);
        // The first load must succeed so stories exist before the widget is added.
        assertTrue(request(SyncAdapter.SyncType.TRENDING, trending).success);

        // The user puts the widget on the home screen; the next feed load updates it too.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(EdgeAppWidgetProvider.class, R.layout.edge_appwidget);
        View view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
        TextView title = view.findViewById(R.id.widget_senderLabel);
        // Clearing the label means only a redraw caused by the next feed load can make the
        // assertion pass.
        title.setText("");
        request(SyncAdapter.SyncType.TRENDING, trending);
        shadowOf(Looper.getMainLooper()).idle();
        String newest;
        // The newest story of this feed type, by harvest time, is the one the widget should show.
        try (Cursor row = app().getContentResolver().query(BloggerHomeProvider.CONTENT_URI, new String[]{"title"},
                "apiType LIKE '%3000%'", null, "clusterimageharvesttime DESC LIMIT 1")) {
            assertTrue(row.moveToFirst());
            newest = row.getString(0);
        }
        assertEquals("the feed's update broadcast redrew it", newest, title.getText().toString());
        // Tapping the list item must open the app's main screen.
        view.findViewById(R.id.widget_listitem_layout).performClick();
        assertEquals(BloggerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenWidgetPutOnTheScreenBeforeAnyStoryIsLoadedShowsItsLayout() {
        // No feed has been loaded yet: the widget's first update finds no story.
        int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(EdgeAppWidgetProvider.class, R.layout.edge_appwidget);
        // The update posted for the new widget is run with no stories stored. The test passes as
        // long as the layout was still inflated.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget).findViewById(R.id.widget_senderLabel));
    }

    @Test
    public void updateScreenDownloadsTheAppFileTheServerAnnounces() throws Exception {
        byte[] apk = "PK new version of the app".getBytes(StandardCharsets.UTF_8);
        // The stub publishes an app file announced as version 2.
        put("/stub/apps/edge-2.apk?version=2", apk);
        login("ana@corp.example", "secret1");
        // The CONFIG request fetches the server config after login.
        request(SyncAdapter.SyncType.CONFIG, null);

        // The user brings the app to the foreground: the update screen is offered.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Stopping and then resuming the process lifecycle stands for the user bringing the app
        // back to the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        Intent offered = shadowOf(app()).getNextStartedActivity();
        // Other activities started on the way are skipped and consumed until the update screen is
        // found.
        while (offered != null && !AppUpdateActivity.class.getName().equals(offered.getComponent().getClassName())) {
            offered = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("the update screen opens", offered);

        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, offered).setup().get();
        // The OK button starts the download, which runs off the main thread.
        update.findViewById(ViewIds.btn_ok).performClick();
        Intent install = null;
        // Up to 100 rounds of 50 ms real time plus 100 ms on the main looper, until the screen
        // starts an activity.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            install = shadowOf(update).getNextStartedActivity();
        }
        assertNotNull("the installer is opened", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must get a content URI from the app's own provider.
        assertEquals("handed over by the app's own provider, not from shared storage",
                "com.jallenor.android.enterprisechat.provider", install.getData().getAuthority());
        // Without this flag the installer could not read the URI.
        assertTrue("the installer may read it", (install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            // The file handed over must hold exactly the bytes the stub published.
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The appVerChanged flag is cleared once the offer has been acted on.
        assertFalse("the offer is done", RediffApplication.appHelper.getBoolean("appVerChanged", false));
    }
}
