/*
 * Tests the news-reading side of the app under Robolectric against a backend process started once
 * per class with a single account. Before each test the service is created and bound through
 * ServiceHelper, ana signs in, and the config and the 3000 feed are fetched into the content
 * providers. Tests then read stories back by title and drive the browser, detail pager, drawer
 * entries, filter dialogs and search. Waiting uses idle, which advances the main looper while
 * sleeping for background threads, and polling loops that lay views out and collect their texts.
 * Several checks also fetch the served pages directly over HTTP.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.chat.message2.ServiceHelper;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.model.BloggerHome;
import com.jallenor.android.journalism.provider.BloggerHomeProvider;
import com.jallenor.android.journalism.provider.ReadStoriesProvider;
import com.jallenor.android.journalism.provider.SavedStoriesProvider;
import com.jallenor.android.journalism.provider.ShortURL;
import com.jallenor.android.journalism.provider.LocProvider;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.android.journalism.ui.ShareActivity;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.android.journalism.ui.DetailsActivity;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.android.journalism.ui.WebPageViewerActivity;
import com.jallenor.android.journalism.ui.WebUIFragment;
import com.jallenor.android.journalism.ui.WebviewActivity;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A signed-in user reads the "Now" stories the
 * backend stub serves in the in-app browser, keeps one to read later, shares one with a short link,
 * pages through the story details, and opens the web pages the app shows, the drawer's Shopping
 * entry among them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryReadingTest {

    /**
     * Title of the story most tests open; story fails the test if the feed lacks it.
     */
    private static final String MONSOON = "Monsoon arrives early over the southern coast";
    /**
     * One backend process serves every test of the class, so what one test stores on the server is
     * still there for the next.
     */
    private static Process backend;
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The only account, given as address:password.
        backend = BackendStub.start("target/stubs/backend-reading-test", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    /** Binds the service as the application does, signs in, syncs the config and loads the "Now" feed (TRENDING 3000). */
    @Before
    public void signInAndLoadTheFeed() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that screens checking these permissions go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The service is created directly rather than bound through the framework. Its binder from
        // onBind is handed to ServiceHelper, and the sign-in and sync calls below go through it.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle login = new Bundle();
        login.putString("user_name", "ana@corp.example");
        login.putString("password", "secret1");
        // Each openSession call passes its sync type's ordinal. Only the login's response is
        // checked; the config and feed results are ignored.
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.LOGIN.ordinal(), login, true)).success);
        // The account sync a signed-in start runs (SyncAdapter ALL) brings the server's config and menu.
        ServiceHelper.getService().openSession(SyncAdapter.SyncType.CONFIG.ordinal(), new Bundle(), true);
        Bundle feed = new Bundle();
        // 3000 is the feed's api type, the same value the browser launch and the detail pager's
        // selection use.
        feed.putInt("story_api_type", 3000);
        feed.putInt("story_launch_scenario", 0);
        ServiceHelper.getService().openSession(SyncAdapter.SyncType.TRENDING.ordinal(), feed, true);
    }

    /**
     * Reads one story row by exact title into a BloggerHome and fails the test if there is none.
     * The cursor is closed on return.
     */
    private BloggerHome story(String title) {
        try (Cursor row = app.getContentResolver().query(BloggerHomeProvider.CONTENT_URI, null, "title=?",
                new String[]{title}, null)) {
            assertTrue("the feed holds " + title, row.moveToFirst());
            return new BloggerHome(row);
        }
    }

    /**
     * Runs millis/100 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real
     * time. idle(2000) gives 20 rounds: 2 s of looper time and about 1 s real. Remainders under
     * 100 ms are dropped, so idle(50) does nothing.
     */
    private static void idle(int millis) throws Exception {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * A plain HTTP GET of what the server serves. It fails unless the status is 200 and returns
     * the body decoded as UTF-8.
     */
    private static String get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(address, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The in-app browser as a tap on the story in the "Now" list of the main screen opens it. */
    private static WebviewActivity browser(BloggerHome story) throws Exception {
        // launchWithApiType needs a screen to start from. The main screen records the intent it
        // starts, and the browser is built from that intent.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        WebviewActivity.launchWithApiType(story, main, false, 3000);
        WebviewActivity browser = Robolectric.buildActivity(WebviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(2000);
        return browser;
    }

    @Test
    public void aStoryOpensInTheBrowserSignedInAndItsCommentsGoToTheTopicChat() throws Exception {
        BloggerHome monsoon = story(MONSOON);
        WebviewActivity browser = browser(monsoon);

        // The pager holds the feed's stories, on the tapped one, which loads its page once the
        // session cookies are in the browser's cookie store.
        ViewPager pager = browser.findViewById(R.id.viewPager);
        // All eight stories of the feed are in the pager.
        assertEquals(8, pager.getAdapter().getCount());
        WebView page = browser.currentFragment.webView;
        // The shadow WebView only records the URL it is given, so the page's content is checked
        // with a direct GET on the next line.
        assertEquals(monsoon.getUrl(), shadowOf(page).getLastLoadedUrl());
        assertTrue(get(monsoon.getUrl()).contains("<h1>" + MONSOON + "</h1>"));
        // The session cookie from sign-in, whose value holds Rsc=, is in the WebView cookie store
        // for the news host.
        assertTrue(CookieManager.getInstance().getCookie(app.getString(R.string.host_news_site)).contains("Rsc="));

        // The comment button opens the story topic's chat.
        browser.findViewById(R.id.comment).performClick();
        // getNextStartedActivity removes the intent from the queue, so later checks see only later
        // launches.
        Intent chat = shadowOf(browser).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opened is the story's topic, by its cid.
        assertEquals("topic.monsoon", chat.getStringExtra("cid"));

        // The page's byline link calls the "Android" bridge, which opens the author's profile.
        ((WebUIFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).callGuru("Vikram Iyer", "5001");
        idle(200);
        Intent guru = shadowOf(browser).getNextStartedActivity();
        assertEquals(GuruActivity.class.getName(), guru.getComponent().getClassName());
        assertEquals("5001", guru.getStringExtra("guruProfileId"));
        // The served page holds that exact call, which ties the bridge call above to the page.
        assertTrue(get(monsoon.getUrl()).contains("Android.callGuru('Vikram Iyer','5001')"));
    }

    @Test
    public void sharingAPageKeepsItsParametersButTheVersion() throws Exception {
        String page = story(MONSOON).getUrl();
        ContentValues url = new ContentValues();
        // Adds query parameters to the stored URL so the share can show which of them survive.
        url.put("url", page + "?id=5&ver=2&src=app");
        // Updates the feed row in place; story then reads the new URL back for the launch.
        app.getContentResolver().update(BloggerHomeProvider.CONTENT_URI, url, "title=?", new String[]{MONSOON});
        WebviewActivity browser = browser(story(MONSOON));
        browser.shareButton.performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // ver is dropped and id and src are kept in order: ?id=5&ver=2&src=app becomes
        // ?id=5&src=app.
        assertEquals(page + "?id=5&src=app", share.getStringExtra("urlToShorten"));
    }

    @Test
    public void readItLaterInTheBrowserSavesTheStory() throws Exception {
        BloggerHome monsoon = story(MONSOON);
        WebviewActivity browser = browser(monsoon);
        // The read-it-later button is in the current page fragment's root view.
        browser.currentFragment.rootView.findViewById(R.id.readitlater).performClick();
        // Polls up to 50 times, idling 200 ms each time, for the saved row to appear.
        for (int i = 0; i < 50 && !saved(monsoon.getUrl()); i++) {
            idle(200);
        }
        assertTrue("the story is kept in savedstories", saved(monsoon.getUrl()));
        // Clears every local saved row, so the list below can show the story only if the server
        // kept it.
        app.getContentResolver().delete(SavedStoriesProvider.CONTENT_URI, null, null);

        // The drawer's Saved Stories lists the server's saved stories.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // 1200 is the drawer's Saved Stories item.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1200, 0));
        List<String> shown = waitForTexts(main.findViewById(R.id.content_frame), texts -> texts.contains(MONSOON));
        assertTrue("the server keeps the story: " + shown, shown.contains(MONSOON));
    }

    private boolean saved(String url) {
        // True when a saved row has exactly this URL.
        try (Cursor row = app.getContentResolver().query(SavedStoriesProvider.CONTENT_URI, null, "url=?", new String[]{url}, null)) {
            return row.moveToFirst();
        }
    }

    @Test
    public void aLinkFromAnotherAppOpensThePageOnItsOwn() throws Exception {
        String link = story(MONSOON).getUrl();
        // An explicit VIEW intent with only the link, as another app would send it, without the
        // story extras the feed launch adds.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, WebviewActivity.class);
        WebviewActivity browser = Robolectric.buildActivity(WebviewActivity.class, view).setup().get();
        idle(2000);
        assertEquals(link, shadowOf(browser.currentFragment.webView).getLastLoadedUrl());
    }

    @Test
    public void theDetailPagerMarksEachStoryShownAsRead() throws Exception {
        BloggerHome monsoon = story(MONSOON);
        // The extras describe the list the pager pages through: rows whose apiType contains 3000,
        // newest clusterimageharvesttime first. The pager opens at position 1 on the monsoon
        // story.
        Intent details = new Intent(app, DetailsActivity.class)
                .putExtra("title", "Happening Now")
                .putExtra("selection", "apiType LIKE ?")
                .putExtra("selection_args", new String[]{"%3000%"})
                .putExtra("sort_order", "clusterimageharvesttime DESC")
                .putExtra("POSITION", 1)
                .putExtra("article_id", monsoon.getUrl());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        idle(500);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Paging to position 2 shows a second story, which is recorded as read as well.
        pager.setCurrentItem(2);
        idle(500);
        // Exactly two read rows are expected, read newest time first: the monsoon story, then the
        // markets story.
        try (Cursor read = app.getContentResolver().query(ReadStoriesProvider.CONTENT_URI, null, null, null, "time DESC")) {
            assertEquals(2, read.getCount());
            read.moveToFirst();
            assertEquals(MONSOON, read.getString(read.getColumnIndex("title")));
            read.moveToNext();
            assertEquals("Markets close higher as banking stocks rally", read.getString(read.getColumnIndex("title")));
        }
    }

    @Test
    public void theShoppingEntryOpensTheShopPage() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        idle(1000);
        // 2500 is the drawer's Shopping entry.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(2500, 0));
        idle(2000);
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(screen instanceof WebUIFragment);
        String shop = app.getString(R.string.host_shop_site);
        // The configured shop address is first checked to hold mshop, and is then compared with
        // the WebView's URL.
        assertTrue(shop.contains("mshop"));
        assertEquals(shop, shadowOf(((WebUIFragment) screen).webView).getLastLoadedUrl());
        assertTrue(get(shop).contains("Shop"));
    }

    @Test
    public void theDeviceHelpPageOpensInTheWebPageViewer() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // Starts the viewer for the Optimise page from the main screen and builds it from the
        // recorded intent.
        WebPageViewerActivity.openPage(main, "Optimise", null);
        WebPageViewerActivity viewer = Robolectric.buildActivity(WebPageViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        String loaded = shadowOf(viewer.webView).getLastLoadedUrl();
        // The viewer appends a manufacturer query parameter to the configured page address.
        assertTrue(loaded, loaded.startsWith(app.getString(R.string.host_device_optimise_page) + "?manufacturer="));
        assertTrue(get(loaded).contains("battery"));
    }

    @Test
    public void forwardingAStoryFromTheListSendsItsShortLink() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // 1000 is the Now list in the drawer.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));
        View item = null;
        View feed = main.findViewById(R.id.content_frame);
        // Up to 100 rounds. Each lays the feed out 1080 wide and 20000 tall and searches it for
        // the monsoon card.
        for (int i = 0; i < 100 && item == null; i++) {
            idle(200);
            // Tall enough for every card of the first page to be bound.
            feed.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            feed.layout(0, 0, 1080, 20000);
            item = storyCard(feed, MONSOON);
        }
        // A long press on the story opens the share actions; the user picks "Forward".
        assertNotNull("the story is listed", item);
        // The long press starts an action mode that holds the share actions.
        item.performLongClick();
        idle(200);
        // Looks through the action mode bar's children for its ActionMenuView and triggers the
        // forward item through that view's menu.
        ViewGroup actionBar = main.findViewById(androidx.appcompat.R.id.action_mode_bar);
        for (int i = 0; i < actionBar.getChildCount(); i++) {
            if (actionBar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) actionBar.getChildAt(i)).getMenu().performIdentifierAction(R.id.action_forward, 0);
            }
        }
        Intent forward = null;
        // Polls up to 50 rounds for the forward intent to be started.
        for (int i = 0; i < 50 && forward == null; i++) {
            idle(200);
            forward = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull("the story is forwarded", forward);
        assertEquals(Intent.ACTION_SEND, forward.getAction());
        String link = story(MONSOON).getUrl();
        // The short link is stored in ShortURL under the story's full URL.
        try (Cursor row = app.getContentResolver().query(ShortURL.CONTENT_URI, null, "urlToShorten=?",
                new String[]{link}, null)) {
            assertTrue("the short link is kept", row.moveToFirst());
            String shortUrl = row.getString(row.getColumnIndex("shortUrl"));
            assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT), forward.getStringExtra(Intent.EXTRA_TEXT).contains(shortUrl));
            // The short link leads to the story.
            HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
            // Redirects are not followed, so the 302 and its Location header can be read directly.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            assertEquals(link, connection.getHeaderField("Location"));
        }
    }

    /** The texts under the view, once they satisfy the condition (or after about 20 s). */
    private static List<String> waitForTexts(View root, Predicate<List<String>> ready) throws Exception {
        // Up to 70 rounds. Each idles 200 ms, lays the root out 1080 by 20000 so rows are bound,
        // and collects the texts afresh. The last collection is returned whether or not the
        // condition held, so callers assert on it.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            idle(200);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            shown.clear();
            visibleTexts(root, shown);
            if (ready.test(shown)) {
                break;
            }
        }
        return shown;
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out; TextView subclasses such as buttons count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The main screen on the "Now" feed, which takes the picks of the filter dialogs. */
    private BloggerActivity homeFeed() throws Exception {
        // Waits for the monsoon title to show but doesn't assert that it did.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));
        waitForTexts(main.findViewById(R.id.content_frame), texts -> texts.contains(MONSOON));
        return main;
    }

    /** A filter dialog of the feed, with the arguments the feed's filter menu gives it. */
    private static FilterDialogFragment filterDialog(BloggerActivity main, int type, String title) throws Exception {
        // Same arguments the filter menu passes. The hint is the title itself, and the dialog is
        // shown with an empty tag.
        Bundle args = new Bundle();
        args.putInt("FILTER_TYPE", type);
        args.putString("FILTER_TITLE", title);
        args.putString("FILTER_HINT", title);
        FilterDialogFragment dialog = new FilterDialogFragment();
        dialog.setArguments(args);
        dialog.show(main.getSupportFragmentManager(), "");
        idle(500);
        return dialog;
    }

    /** The row of the dialog's list that shows the text. */
    private static View row(FilterDialogFragment dialog, String text) throws Exception {
        // Up to 70 rounds, laying the list out each time. Returns the first child with a text
        // exactly equal to text, and fails the test after the last round.
        RecyclerView list = dialog.recyclerView;
        for (int i = 0; i < 70; i++) {
            idle(200);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int r = 0; r < list.getChildCount(); r++) {
                if (texts(list.getChildAt(r)).contains(text)) {
                    return list.getChildAt(r);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void nearbyNewsListsTheStoriesAroundThePickedTown() throws Exception {
        BloggerActivity main = homeFeed();
        // The town list: the server's towns and localities (GET_LOCATION_LIST), searched by name.
        FilterDialogFragment towns = filterDialog(main, 10, "Location");
        // A partial name narrows the list by search before Chennai is picked.
        towns.searchInput.setText("Chen");
        row(towns, "Chennai").performClick();
        List<String> shown = waitForTexts(main.findViewById(R.id.content_frame),
                texts -> texts.contains("News for Chennai") && texts.contains(MONSOON));
        System.out.println("Nearby shows: " + shown);
        assertTrue(shown.toString(), shown.contains(MONSOON));
        // The markets story is not among the stories around Chennai.
        assertTrue(shown.toString(), !shown.contains("Markets close higher as banking stocks rally"));
        // The town list stores the server's localities, and Powai has to be one of them.
        try (Cursor powai = app.getContentResolver().query(LocProvider.contentUri, null, "locality=?", new String[]{"Powai"}, null)) {
            assertTrue("the server's locality is in the town list", powai.moveToFirst());
        }
    }

    @Test
    public void searchByAuthorAndBySectionListTheirStories() throws Exception {
        BloggerActivity main = homeFeed();
        // 1052 opens the author list.
        FilterDialogFragment authors = filterDialog(main, 1052, "Authors");
        row(authors, "Neha Shah").performClick();
        // Waits until only Neha Shah's story shows: the markets story present and the monsoon
        // story gone.
        List<String> shown = waitForTexts(main.findViewById(R.id.content_frame),
                texts -> texts.contains("Markets close higher as banking stocks rally") && !texts.contains(MONSOON));
        assertTrue(shown.toString(), shown.contains("Markets close higher as banking stocks rally") && !shown.contains(MONSOON));

        // 1053 opens the section list; picking Sports replaces the author filter.
        FilterDialogFragment sections = filterDialog(main, 1053, "Sections");
        row(sections, "Sports").performClick();
        shown = waitForTexts(main.findViewById(R.id.content_frame),
                texts -> texts.contains("National team names squad for the home series"));
        assertTrue(shown.toString(), shown.contains("National team names squad for the home series")
                && !shown.contains("Markets close higher as banking stocks rally"));
    }

    @Test
    public void aHashtagListsItsStoriesAndItsTopicIsFollowedAndUnfollowed() throws Exception {
        Bundle hashtag = new Bundle();
        hashtag.putString("Hashtag", "Cricket");
        // 1054 is the hashtag api type given to the search.
        hashtag.putInt("blogger_api_type", 1054);
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // SearchActivity.start launches from the main screen, and the recorded intent is then
        // built into the activity.
        SearchActivity.start(main, hashtag);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> shown = waitForTexts(search.findViewById(R.id.search_frame),
                texts -> texts.contains("National team names squad for the home series"));
        assertTrue(shown.toString(), shown.contains("National team names squad for the home series") && !shown.contains(MONSOON));

        shadowOf(search).clickMenuItem(R.id.action_follow);
        // waitForTexts is used only to poll: its condition ignores the texts and checks
        // TopicProvider.
        waitForTexts(search.findViewById(R.id.search_frame), texts -> followed("Cricket"));
        assertTrue("the topic is followed", followed("Cricket"));
        shadowOf(search).clickMenuItem(R.id.action_unfollow);
        waitForTexts(search.findViewById(R.id.search_frame), texts -> !followed("Cricket"));
        assertTrue("the topic is unfollowed", !followed("Cricket"));
    }

    private boolean followed(String topic) {
        try (Cursor row = app.getContentResolver().query(TopicProvider.CONTENT_URI, null, "topicname=?", new String[]{topic}, null)) {
            return row.moveToFirst();
        }
    }

    @Test
    public void aPickedSuggestionIsKeptInTheSearchHistory() throws Exception {
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // On the "Now" list (the start screen, Conversations, searches the conversations instead).
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));
        idle(500);
        // The user types "metro": the server's title suggestions fill the list under the box.
        main.searchView.setQuery("metro", false);
        // Polls up to 50 rounds for the server's suggestions to fill the adapter.
        for (int i = 0; i < 50 && main.suggestionsAdapter.getCount() == 0; i++) {
            idle(200);
        }
        assertTrue(main.suggestionsAdapter.getCount() > 0);
        // Picking one keeps it as history and opens the search.
        main.onSuggestionClick(0);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Reads the suggestions back and keeps only rows of type history. Exactly one is expected,
        // and it must contain metro in any letter case.
        try (Cursor history = main.suggestionDatabase.querySuggestions("")) {
            List<String> kept = new ArrayList<>();
            while (history.moveToNext()) {
                if ("history".equals(history.getString(history.getColumnIndex("type")))) {
                    kept.add(history.getString(history.getColumnIndex("suggestion")));
                }
            }
            assertEquals(1, kept.size());
            assertTrue(kept.toString(), kept.get(0).toLowerCase().contains("metro"));
        }
    }

    /** The list item (the view that takes the long press) whose texts hold the title. */
    private static View storyCard(View view, String title) {
        // Depth first; a null or non-visible view ends the search of its branch.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match needs the listitem_layout id and the title as one of the exact texts in its
        // subtree.
        if (view.getId() == R.id.listitem_layout && texts(view).contains(title)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = storyCard(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the subtree, depth first. Unlike visibleTexts it
     * includes empty and hidden ones.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
