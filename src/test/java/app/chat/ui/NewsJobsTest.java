/*
 * Drives the news screens end to end under Robolectric against a backend stub process that is
 * started once per test class. Each test first calls signedInMainScreen, which binds the service,
 * logs in, fetches config and walks from the splash activity to the main activity. It then selects
 * a drawer entry by menu identifier and polls the rendered view tree with waitForTexts until the
 * expected titles appear. Some tests also check or clear rows in the local content providers, so
 * that the lists shown afterwards must come from the server's answer.
 */
package app.chat.ui;

import static app.BackendStub.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SplashScreenActivity;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A signed-in user saves a story from the "Now" feed (READ_IT_LATER), sees it under Saved
 * Stories, follows a topic and sees it in the followed topics list, reads the Daily Digest and the
 * Money Wiz market movers, each answered by the backend stub's news state.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * Shared by every test in the class: it is created in startBackend and torn down in
     * stopBackend.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // These credentials match the user name and password that signedInMainScreen sends with
        // its LOGIN request.
        backend = BackendStub.start("target/stubs/backend-newsjobs-test", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // Blocks until the stub process has actually exited, so no part of it outlives this test
        // class.
        backend.waitFor();
    }

    /** Binds the service as the application would, signs in and follows the app from the splash to its main screen. */
    private static BloggerActivity signedInMainScreen() throws Exception {
        // Granted before the service and activities are built, so they run with these permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        // The binder is registered with ServiceHelper before the login request and before either
        // activity is built.
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle login = new Bundle();
        login.putString("user_name", "ana@corp.example");
        login.putString("password", "secret1");
        // Every test depends on this login, so a failed sign-in stops the test here instead of on
        // an empty screen later.
        assertTrue(request(SyncAdapter.SyncType.LOGIN, login).success);
        // The account sync a signed-in start runs (SyncAdapter ALL) brings the server's config and menu.
        request(SyncAdapter.SyncType.CONFIG, new Bundle());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper by ten seconds of virtual time so the splash screen's queued
        // work runs and it starts its next activity, whose intent is read on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The main activity is built from the splash screen's own intent, so any extras the splash
        // screen set reach it.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /** The texts the screen shows, once they satisfy the condition (or after about 30 s). */
    private static List<String> waitForTexts(BloggerActivity main, Predicate<List<String>> ready) throws Exception {
        List<String> shown = new ArrayList<>();
        // Each pass advances the looper by 200 ms and then sleeps 100 ms of real time, so 100
        // passes give about 20 s of looper time plus 10 s of wall time, the roughly 30 s the doc
        // mentions. The real sleep gives work on other threads time to finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            View content = main.findViewById(R.id.content_frame);
            // Each pass rebuilds the list from scratch. On timeout the caller gets the last
            // snapshot, which its assertion messages then print.
            shown.clear();
            if (content != null) {
                // Layout is forced before reading texts so that lists such as RecyclerView create
                // and bind their rows.
                layout(content);
                collectTexts(content, shown);
            }
            if (ready.test(shown)) {
                break;
            }
        }
        return shown;
    }

    private static void layout(View view) {
        // An exact height of 20000 px lets a long list lay out all of its rows at once, not just
        // those that would fit on a phone screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /**
     * Exact match on the title column. Callers close the returned cursor with try-with-resources.
     */
    private static Cursor savedStory(String title) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(SavedStoriesProvider.CONTENT_URI, null, "title=?", new String[]{title}, null);
    }

    @Test
    public void savingAStoryFromTheNowFeedStoresItAndSavedStoriesListsIt() throws Exception {
        BloggerActivity main = signedInMainScreen();
        String monsoon = "Monsoon arrives early over the southern coast";
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));
        // The returned texts are ignored here; the wait only ensures the row exists before
        // saveButtonOf searches for it.
        waitForTexts(main, shown -> shown.contains(monsoon));

        // The user taps the bookmark of the monsoon story.
        View button = saveButtonOf(main.findViewById(R.id.content_frame), monsoon);
        assertTrue("the story has a save button", button != null);
        button.performClick();
        // Polls up to 50 times, about 10 s of looper time plus 5 s of sleep, because the saved row
        // may appear only after later looper work.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            try (Cursor row = savedStory(monsoon)) {
                if (row.moveToFirst()) {
                    break;
                }
            }
        }
        try (Cursor row = savedStory(monsoon)) {
            assertTrue("the saved story is stored in savedstories", row.moveToFirst());
            assertTrue(row.getString(row.getColumnIndex("url")).endsWith(".htm"));
        }
        // Clears the local saved stories so that the list opened next cannot be filled from this
        // table.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SavedStoriesProvider.CONTENT_URI, null, null);

        // Saved Stories (drawer) asks the server for the user's saved stories and lists them.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1200, 0));
        List<String> shown = waitForTexts(main, texts -> texts.contains(monsoon));
        System.out.println("Saved Stories shows: " + shown);
        assertTrue("the saved story is listed: " + shown, shown.contains(monsoon));
        // The list must hold only the saved story, not other feed stories.
        assertFalse(shown.contains("Metro fares to stay unchanged this year"));
    }

    @Test
    public void followingATopicListsItUnderFollowedTopics() throws Exception {
        BloggerActivity main = signedInMainScreen();
        // "Follow" in a story's bottom bar (WebUIFragment -> FollowTopicTask2) for a Monsoon story.
        Bundle follow = new Bundle();
        follow.putInt("type_string", 3);
        follow.putString("topic_name_string", "Monsoon");
        follow.putInt("story_api_type", 3000);
        // Runs the task body directly on the test thread, with null for both constructor arguments
        // and the bundle above as its input.
        ServerResponse followed = (ServerResponse) new FollowTopicTask2(null, null, follow).doInBackground();
        assertTrue(followed.success);
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                com.jallenor.android.journalism.provider.TopicProvider.CONTENT_URI, null,
                "topicname=? AND resulttype=2000", new String[]{"Monsoon"}, null)) {
            assertTrue("the followed topic is stored", row.moveToFirst());
        }
        // Cleared for the same reason as the saved stories: the topics list must come from the
        // server.
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                com.jallenor.android.journalism.provider.TopicProvider.CONTENT_URI, null, null);

        // The drawer's followed topics list asks the server and shows the topic.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(2000, 0));
        // Each row shows the topic's description: the server's latest Monsoon story.
        String latest = "Monsoon arrives early over the southern coast";
        List<String> shown = waitForTexts(main, texts -> texts.contains(latest));
        System.out.println("Followed topics show: " + shown);
        // Equality with a one-element list means the screen shows no visible text other than that
        // description.
        assertEquals("the followed topic is listed: " + shown, java.util.Collections.singletonList(latest), shown);
    }

    @Test
    public void dailyDigestShowsTodaysStoriesMostReadFirst() throws Exception {
        BloggerActivity main = signedInMainScreen();
        assertTrue(main.navigationView.getMenu().performIdentifierAction(2100, 0));
        String first = "National team names squad for the home series";
        String second = "Monsoon arrives early over the southern coast";
        List<String> shown = waitForTexts(main, texts -> texts.contains(first) && texts.contains(second));
        System.out.println("Daily Digest shows: " + shown);
        // collectTexts visits views depth-first in child order, so a smaller index means earlier
        // on screen. For example, indexes 0 and 3 pass, while a missing second title gives -1 and
        // fails.
        assertTrue("the digest lists the stories by position: " + shown,
                shown.indexOf(first) >= 0 && shown.indexOf(second) > shown.indexOf(first));
    }

    @Test
    public void moneyWizShowsTheMarketMovers() throws Exception {
        BloggerActivity main = signedInMainScreen();
        assertTrue(main.navigationView.getMenu().performIdentifierAction(2200, 0));
        List<String> shown = waitForTexts(main, texts -> texts.contains("Tata Motors"));
        System.out.println("Money Wiz shows: " + shown);
        assertTrue("the top gainer is shown: " + shown, shown.contains("Tata Motors"));
    }

    /** The save button in the list item whose title is the given text. */
    private static View saveButtonOf(View view, String title) {
        // Searches depth-first and returns the first matching item.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            View button = group.findViewById(R.id.savedButton);
            List<String> texts = new ArrayList<>();
            collectTexts(group, texts);
            // The parent check matters because findViewById also searches descendants, so outer
            // containers such as the content frame would match as well. Requiring a RecyclerView
            // parent picks the list item itself.
            if (button != null && texts.contains(title) && group.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
                return button;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = saveButtonOf(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels never appear in the collected list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

}
