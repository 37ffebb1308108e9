/*
 * Drives the main screen's search field end to end against a backend stub process that is started
 * once for the class and destroyed after it. The single test first opens the "Now" list so its
 * stories are stored, then types text and polls the suggestion provider until the server's title
 * suggestions arrive. It then submits two searches through search() and checks the texts each
 * search screen shows. waitForTexts and collectTexts turn a view tree into its visible, non-empty
 * texts, laying it out at a fixed large size and re-reading it until an awaited text appears or
 * the retries run out.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.SearchActivity;
import com.jallenor.androidlib.provider.SuggestionProvider;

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

/**
 * Search by title from the main screen's search field: the typed text brings the server's
 * title suggestions (GET_SUGGESTION into the suggestions table), and the submitted text opens
 * SearchActivity, whose list (apiType 1051, TRENDING) shows only the stories whose title matches,
 * the no-story text when none does.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTitleTest {

    /**
     * One stub process serves every test of the class; the path given to start() is the stub's own
     * argument.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-search-test");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // waitFor blocks until the process has exited, so the stub is gone before the next class
        // starts its own.
        backend.destroy();
        backend.waitFor();
    }

    @Test
    public void typedTextGetsTitleSuggestionsAndEachSearchListsOnlyItsMatchingStories() throws Exception {
        // Granted before the activity is built, so its setup runs with these permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        BackendStub.bindService();
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // Robolectric's main looper only runs posted work when the test advances it, so 2 s of
        // looper time lets the startup work finish before the drawer is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The drawer's "Now" list stores the stories first (so the searches find stories also in that list).
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));
        // The returned texts are ignored here; if the title never shows, the loop simply ends
        // after its retries and the later assertions fail instead.
        waitForTexts(main.findViewById(R.id.content_frame), "Metro fares to stay unchanged this year");

        // The user types "metro" in the main screen's search field: no stored suggestion matches,
        // so the server's title suggestions are fetched (GET_SUGGESTION) and stored.
        main.searchView.setQuery("metro", false);
        // Polls up to 50 times, 100 ms apart (about 5 s), and stops at the first read that returns
        // any row; the sleep lets the background fetch progress while idle() runs whatever it
        // posted to the main thread.
        List<String> suggestions = new ArrayList<>();
        for (int i = 0; i < 50 && suggestions.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Only rows of type "data" are read, which leaves out the "history" rows that picked
            // suggestions add to the same table.
            Cursor cursor = main.getContentResolver().query(SuggestionProvider.contentUri, null,
                    "type = ?", new String[]{"data"}, null);
            while (cursor.moveToNext()) {
                suggestions.add(cursor.getString(cursor.getColumnIndex("suggestion")));
            }
            cursor.close();
        }
        System.out.println("Suggestions: " + suggestions);
        assertTrue(suggestions.contains("City council approves new metro line to the airport"));
        assertTrue(suggestions.contains("Metro fares to stay unchanged this year"));
        // The exact count also catches a title stored twice.
        assertEquals(2, suggestions.size());

        // Submitting the text opens the search screen, which searches the stories by title (1051).
        List<String> shown = search(main, "metro", "Metro fares to stay unchanged this year");
        assertTrue(shown.contains("City council approves new metro line to the airport"));
        assertTrue(shown.contains("Metro fares to stay unchanged this year"));
        // This title is in the "Now" list but does not contain "metro", so it must be filtered
        // out.
        assertFalse(shown.contains("Monsoon arrives early over the southern coast"));

        // A search that matches nothing shows none of the last search's stories.
        String noStory = main.getString(R.string.no_story);
        shown = search(main, "zebra", noStory);
        // Comparing against a one-element list proves the no-story text is the only visible text,
        // with no leftover story from the "metro" search.
        assertEquals(List.of(noStory), shown);
        // The stories stay in the "Now" list they are also in.
        String fares = "Metro fares to stay unchanged this year";
        assertTrue(waitForTexts(main.findViewById(R.id.content_frame), fares).contains(fares));
    }

    /** The search screen the submitted text opens, once it shows the text (or after about 30 s). */
    private static List<String> search(BloggerActivity main, String text, String awaited) throws Exception {
        // Submitting (second argument true) only records an activity start; Robolectric does not
        // run it, so the next line builds SearchActivity from that intent.
        main.searchView.setQuery(text, true);
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> shown = waitForTexts(results.findViewById(R.id.search_frame), awaited);
        System.out.println("Search " + text + " shows: " + shown);
        return shown;
    }

    /**
     * Each of up to 100 rounds advances the looper by 200 ms and sleeps 100 ms, so a missing text
     * gives up after about 30 s of looper time and returns the last snapshot. The 20000 px height
     * makes a RecyclerView bind every row of a long list, not just one screen's worth.
     */
    private static List<String> waitForTexts(View root, String text) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            // Cleared each round so the result is one fresh snapshot rather than texts gathered
            // across rounds.
            shown.clear();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            collectTexts(root, shown);
        }
        return shown;
    }

    /**
     * Depth-first walk that skips whole subtrees that are INVISIBLE or GONE and adds every
     * non-empty TextView text in tree order; buttons and edit fields are TextViews too, so their
     * texts count.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
