/*
 * Starts a backend stub process once for the class, then drives the app in Robolectric: it hands
 * the news service's binder to ServiceHelper, sets up BloggerActivity, shows a trending ranking
 * fragment and polls its RecyclerView until the Metro story's row is bound. It then checks the
 * rank order, taps that row, and reads the topic feed dialog both before and after the activity is
 * recreated. Every wait alternates advancing the main looper's virtual clock with a real sleep,
 * because the stub answers on other threads. layout forces a full-size measure so the list binds
 * its rows, and collectTexts gathers the visible non-empty texts.
 */
package app.chat.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message2.ServiceHelper;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.model.BloggerHome;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The trending ranking (apiType 1000) lists the server's stories by rank; tapping one opens
 * the BloggerFeedFragment dialog with the feed of that story's topic (apiType 1055, TRENDING with
 * topicid), which shows only that topic's stories.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendingTopicTest {

    /**
     * Shared by both class hooks: it is started before any test and destroyed after all of them,
     * so the test method can assume the stub is running.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The argument is the directory the stub keeps its state in; the test relies on the
        // returned Process staying alive until stopBackend.
        backend = BackendStub.start("target/stubs/backend-trending-test");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // destroy only signals the process; the following waitFor blocks until it has really
        // exited, so the stub is gone when the class finishes.
        backend.destroy();
        backend.waitFor();
    }

    @Test
    public void rankedStoryOpensItsTopicFeed() throws Exception {
        // Granted before the activity is set up, so the activity starts with these permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The application binds RediffNewsCenterService; Robolectric connects no service on its
        // own, so the test hands the service's binder to ServiceHelper as the connection would.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        // The binder from onBind is what a real service connection would deliver; without it,
        // ServiceHelper holds no service.
        ServiceHelper.setService(service.onBind(new Intent()));
        ActivityController<BloggerActivity> controller = Robolectric.buildActivity(BloggerActivity.class).setup();
        BloggerActivity main = controller.get();
        // Advances the main looper by 2 seconds of virtual time, so the work posted during setup
        // runs before the screen is replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The trending ranking (apiType 1000) as the Home pager builds its page, in the content frame.
        Bundle args = new Bundle();
        // Menu id and story api type are both 1000, which selects the trending ranking described
        // in the class comment.
        args.putString("menu_id_after", "1000");
        args.putInt("story_api_type", 1000);
        args.putInt("story_launch_scenario", 0);
        BloggerHomeFragment2 ranking = new BloggerHomeFragment2();
        ranking.setArguments(args);
        main.showScreen(ranking, "Trending");

        // Stays null until a bound row carries the Metro story. The loop ends on that or after 100
        // rounds of 200 ms virtual time plus 100 ms real sleep, so about 10 seconds of real time.
        // If the story never appears, metro is still null at the click.
        View metro = null;
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && metro == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The real sleep gives the stub and the background threads time to deliver; idling the
            // looper alone does not wait for them.
            Thread.sleep(100);
            RecyclerView list = (RecyclerView) ranking.getView().findViewById(R.id.trendingrecyclerView);
            // Without a layout pass, the RecyclerView attaches no children, so getChildCount would
            // be 0.
            layout(list);
            // Cleared each round, so shown holds only the texts of the last pass, in child order
            // from top to bottom.
            shown.clear();
            collectTexts(list, shown);
            for (int c = 0; c < list.getChildCount(); c++) {
                View item = list.getChildAt(c).findViewById(R.id.listitem_layout);
                // Each row keeps its story model as a tag under R.string.cursor_tag_listitem. A
                // row without listitem_layout gives null and fails the instanceof test.
                Object story = item != null ? item.getTag(R.string.cursor_tag_listitem) : null;
                if (story instanceof BloggerHome && "Metro fares to stay unchanged this year".equals(((BloggerHome) story).getTitle())) {
                    metro = item;
                }
            }
        }
        // Printed so the order is visible in the test output when the assertion fails.
        System.out.println("Ranking shows: " + shown);
        // The positions come from the depth-first text order, so a smaller index means the story
        // was drawn higher in the list.
        assertTrue("ranked first by views", shown.indexOf("National team names squad for the home series")
                < shown.indexOf("Monsoon arrives early over the southern coast"));

        // The list's own "load more" (the endless scroll on a short list) reloads the ranking; the
        // user looks at the list until that has finished (both saves prune and rewrite rows).
        for (int i = 0; i < 20; i++) {
            // 20 rounds give 4 seconds of virtual time and about 2 seconds of real time for the
            // reload to settle before the tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }

        // Tapping a ranked story opens the feed of its topic (1055) in a dialog.
        metro.performClick();
        // The texts come from the dialog found by its tag, as polled by topicFeedTexts.
        shown = topicFeedTexts(main);
        System.out.println("Topic feed shows: " + shown);
        assertTrue(shown.contains("City council approves new metro line to the airport"));
        assertTrue(shown.contains("Metro fares to stay unchanged this year"));
        assertFalse(shown.contains("Monsoon arrives early over the southern coast"));

        // Rotating the device recreates the activity and restores the topic feed dialog.
        controller.recreate();
        // After recreate, controller.get() returns the new activity instance, whose fragment
        // manager holds the restored dialog.
        shown = topicFeedTexts(controller.get());
        System.out.println("Recreated topic feed shows: " + shown);
        assertTrue(shown.contains("City council approves new metro line to the airport"));
        assertTrue(shown.contains("Metro fares to stay unchanged this year"));
        assertFalse(shown.contains("Monsoon arrives early over the southern coast"));
    }


    /**
     * Polls up to 60 rounds (about 12 seconds of virtual time and 6 of real time) until the Metro
     * story text shows. The dialog is looked up by tag each round because it may not be attached
     * yet, or may be a new instance after recreation. It returns the last pass, which is empty if
     * no view was found, and leaves the failure to the caller's assertions.
     */
    private static List<String> topicFeedTexts(BloggerActivity main) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 60 && !shown.contains("Metro fares to stay unchanged this year"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            BloggerFeedFragment feed = (BloggerFeedFragment) main.getSupportFragmentManager().findFragmentByTag("Trending_Topic_Fragment_Dialog");
            shown.clear();
            if (feed != null && feed.getView() != null) {
                View list = feed.getView().findViewById(R.id.rv_feed);
                layout(list);
                collectTexts(list, shown);
            }
        }
        return shown;
    }

    private static void layout(View view) {
        // The exact 1080 by 20000 pixel size gives the list far more height than one screen, so a
        // short list lays out and binds every row rather than only the first screenful.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Both INVISIBLE and GONE stop the walk here, so the children of a hidden group are
        // skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not pad the list or shift the indexOf
        // positions.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Recursion is depth-first and pre-order, which keeps the texts in the order the views
            // are laid out in the tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

}
