/*
 * Drives the guru screens end to end against a separate backend process. The process starts once
 * for the class. Every test first binds the service and signs in, then builds an activity under
 * Robolectric, advances the main looper while the backend answers, and reads what the screen shows
 * as a list of visible texts. Outcomes are checked three ways: by those texts, by rows the content
 * providers hold, and by direct sync requests. The backend process and its state folder outlive
 * single tests, so what one test follows or edits stays on the server for the tests that run after
 * it.
 */
package app.chat.ui;

import static app.BackendStub.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.message2.ServiceHelper;
import app.sync.SyncAdapter;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.TopicProvider;
import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.android.journalism.ui.BloggerActivity;
import com.jallenor.android.journalism.ui.FollowItemsActivity;
import com.jallenor.android.journalism.ui.GuruActivity;
import com.jallenor.android.journalism.ui.GuruTopicArticleActivity;

import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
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
 * A signed-in user browses the News Guru directory, opens a guru's profile, follows the
 * guru, writes to the guru and unfollows, edits the own profile, reads a guru's articles of one
 * topic, and picks topics and gurus to follow; the gurus are the backend stub's story authors.
 */
@RunWith(RobolectricTestRunner.class)
public class GuruJobsTest {

    /**
     * Started once for the class in startBackend and ended in stopBackend; every test talks to
     * this same process.
     */
    private static Process backend;
    /**
     * Set anew before each test in signIn; the tests query its content resolver for the rows the
     * app wrote.
     */
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The first argument names the folder holding the backend's state; the second is an
        // account given as user and password joined by a colon, the same pair signIn logs in with.
        backend = BackendStub.start("target/stubs/backend-guru-test", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // destroy only asks the process to end; waitFor blocks until it has, so the process does
        // not outlive the class.
        backend.destroy();
        backend.waitFor();
    }

    /** Binds the service as the application does and signs in. */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's application holds no runtime permissions until they are granted, so
        // storage and phone state are granted before the service or any activity is created.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // create() runs the service's onCreate, which has to come before onBind hands out its
        // binder.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        Bundle login = new Bundle();
        login.putString("user_name", "ana@corp.example");
        login.putString("password", "secret1");
        // Signs in before any screen is built, so a failed login stops the test here rather than
        // in a later wait.
        assertTrue(request(SyncAdapter.SyncType.LOGIN, login).success);
    }

    /**
     * Builds the intent that opens a profile; the tests pass either a guru's numeric id or, for
     * the own profile, the signed-in account's name as the id.
     */
    private static Intent guruProfile(String name, String id) {
        Bundle extras = new Bundle();
        extras.putBoolean("user_info", true);
        extras.putString("guruProfileId", id);
        extras.putString("guru_name", name);
        // Uses the application context because Robolectric builds the profile from this intent
        // instead of another activity starting it.
        return new Intent(RuntimeEnvironment.getApplication(), GuruActivity.class).putExtras(extras);
    }

    /** The texts the activity shows, once they satisfy the condition (or after about 20 s). */
    private static List<String> waitForTexts(Activity activity, Predicate<List<String>> ready) throws Exception {
        // Reused across rounds and cleared before each collection, so the list returned holds only
        // the last round's texts.
        List<String> shown = new ArrayList<>();
        // At most 70 rounds of 200 ms looper time plus 100 ms real sleep, about 21 s together.
        // When the condition never holds, the loop just ends and returns the last texts, so
        // callers assert afterwards.
        for (int i = 0; i < 70; i++) {
            // idleFor runs every main-looper task due within the next 200 ms of Robolectric's
            // clock, which fires posted and delayed UI work without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Real time in which the backend process, which runs outside Robolectric's clock, can
            // answer.
            Thread.sleep(100);
            View root = activity.getWindow().getDecorView();
            // Robolectric lays nothing out by itself. Measuring and laying out at 1080 by 20000
            // pixels gives lists enough height to create and bind their rows, so rows far down a
            // list are read too.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 20000);
            shown.clear();
            collectTexts(root, shown);
            // The predicate gets the fresh texts but may test other state instead, as several
            // tests check a button's label.
            if (ready.test(shown)) {
                break;
            }
        }
        return shown;
    }

    private static void collectTexts(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so texts under a
        // hidden parent never count.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so labels such as FOLLOW and typed input are
        // collected; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited depth-first in child order, so texts land in the order of the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The view of the given id inside the list row whose texts hold the text. */
    private static View inRow(View view, int id, String text) {
        // Only view groups can be rows; a leaf view ends the search on its branch with null.
        if (view instanceof ViewGroup) {
            // findViewById checks the view itself and all its descendants and returns the first
            // match.
            View found = view.findViewById(id);
            List<String> texts = new ArrayList<>();
            collectTexts(view, texts);
            // A match needs four things: the id found, found below rather than on this view, the
            // text among this view's visible texts, and this view sitting directly in a
            // RecyclerView, which makes it a list row. Example: if two rows both hold the thumb
            // id, only the one whose texts include the handle passes.
            if (found != null && found != view && texts.contains(text) && view.getParent() instanceof androidx.recyclerview.widget.RecyclerView) {
                return found;
            }
            // Otherwise the children are searched depth-first, and the first matching row wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inChild = inRow(((ViewGroup) view).getChildAt(i), id, text);
                if (inChild != null) {
                    return inChild;
                }
            }
        }
        // Null when no row matches; a caller that clicks the result then fails with a
        // NullPointerException.
        return null;
    }

    @Test
    public void newsGuruListsTheGurusBySectionAndATapOpensTheProfile() throws Exception {
        // The account sync a signed-in start runs (SyncAdapter ALL) brings the server's config and menu.
        request(SyncAdapter.SyncType.CONFIG, new Bundle());
        // setup() runs create, start and resume and makes the activity visible, so the drawer menu
        // exists.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // Acts as a tap on the drawer item with this id; true means the menu has such an item and
        // ran it.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1400, 0));
        // Waits for a section title and for the row the test taps next, so that row exists before
        // inRow looks for it.
        List<String> shown = waitForTexts(main, texts -> texts.contains("Business") && texts.contains("@Neha Shah"));
        System.out.println("News Guru shows: " + shown);
        // Passing the texts as the message puts everything the screen showed into a failure
        // report.
        assertTrue(shown.toString(), shown.contains("Business") && shown.contains("Markets"));

        // Only views under the content frame are searched, and the click goes to the thumb layout
        // of the row that shows the handle.
        inRow(main.findViewById(R.id.content_frame), R.id.guru_treanding_top_thumb_layout, "@Neha Shah").performClick();
        // Robolectric records a started activity instead of starting it; this takes the intent the
        // tap produced.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(GuruActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("5002", profile.getStringExtra("guruProfileId"));
    }

    @Test
    public void aGuruIsFollowedWrittenToAndUnfollowedFromTheProfile() throws Exception {
        // Opened directly with guruProfile rather than through the directory, so this test does
        // not depend on the directory test.
        GuruActivity guru = Robolectric.buildActivity(GuruActivity.class, guruProfile("Neha Shah", "5002")).setup().get();
        // FOLLOW shows once the profile has loaded for a guru the user does not follow; with a
        // guru already followed the label would differ and the wait would run out.
        List<String> shown = waitForTexts(guru, texts -> texts.contains("FOLLOW"));
        // The profile's location and one of the guru's stories share the page with the button.
        assertTrue(shown.toString(), shown.contains("Mumbai") && shown.contains("Markets close higher as banking stocks rally"));

        // Read by the lambdas below, which check its label and ignore the collected texts.
        Button follow = guru.findViewById(R.id.followbutton);
        follow.performClick();
        // Waits on the label alone; the assert after it reports a follow that never finished.
        waitForTexts(guru, texts -> follow.getText().toString().equals("UNFOLLOW"));
        assertEquals("UNFOLLOW", follow.getText().toString());
        // Following keeps a conversation row whose cid is the guru's id with a prefix;
        // try-with-resources closes the cursor.
        try (Cursor conversation = app.getContentResolver().query(ConversationListProvider.contentUri, null,
                "cid=?", new String[]{"guru.5002"}, null)) {
            assertTrue("the guru's conversation is kept", conversation.moveToFirst());
        }

        // A message in the profile's post box goes to the guru's conversation.
        EditText input = guru.findViewById(R.id.message_input);
        input.setText("Will rates fall this year?");
        guru.findViewById(R.id.send_button).performClick();
        // The wait watches for the post box to be emptied after the send; the queued message row
        // is checked next.
        waitForTexts(guru, texts -> input.getText().length() == 0);
        // Matches on both the conversation id and the text, so another message in the same
        // conversation cannot pass.
        try (Cursor message = app.getContentResolver().query(ChatMessageProvider.contentUri, null,
                "convid=? AND mtext=?", new String[]{"guru.5002", "Will rates fall this year?"}, null)) {
            assertTrue("the message is queued for the guru", message.moveToFirst());
        }

        // A second click on the same button unfollows, and the label goes back to FOLLOW.
        follow.performClick();
        waitForTexts(guru, texts -> follow.getText().toString().equals("FOLLOW"));
        assertEquals("FOLLOW", follow.getText().toString());
    }

    @Test
    public void theOwnProfileIsEditedInPlace() throws Exception {
        // With the signed-in account's own id as the profile id, the follow button reads EDIT.
        GuruActivity own = Robolectric.buildActivity(GuruActivity.class, guruProfile("ana", "ana@corp.example")).setup().get();
        waitForTexts(own, texts -> texts.contains("EDIT"));
        Button edit = own.findViewById(R.id.followbutton);
        edit.performClick();
        // The label is asserted with no idling after the click, so the switch to SAVE has to
        // happen within the click.
        assertEquals("SAVE", edit.getText().toString());
        ((EditText) own.findViewById(R.id.tvnameedit)).setText("Ana Silva");
        ((EditText) own.findViewById(R.id.tvlocationedit)).setText("Pune");
        // This second click on the same button saves the edited name and location.
        edit.performClick();
        // The saved profile comes back from the server.
        own.fragmentRef.get().profile = null;
        // The profile field was cleared right after the save click, so the condition holds only
        // once a profile is set again and the new location shows, not on the profile loaded before
        // the edit.
        List<String> shown = waitForTexts(own, texts -> own.fragmentRef.get().profile != null && texts.contains("Pune"));
        assertTrue(shown.toString(), shown.contains("Ana Silva") && shown.contains("Pune"));
    }

    @Test
    public void aGurusTopicListsOnlyThatTopicsArticles() throws Exception {
        // Serves only as the activity that launch starts the topic screen from.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putString("GuruId", "5002");
        extras.putString("GuruName", "Neha Shah");
        extras.putString("GuruLocation", "Mumbai");
        extras.putString("GuruImageUrl", "");
        extras.putString("TopicId", "Markets");
        GuruTopicArticleActivity.launch(main, extras, true);
        // launch only records a started intent on main; that intent, carrying the extras, is what
        // builds the topic screen here.
        GuruTopicArticleActivity topic = Robolectric.buildActivity(GuruTopicArticleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> shown = waitForTexts(topic, texts -> texts.contains("Markets close higher as banking stocks rally"));
        System.out.println("Guru topic shows: " + shown);
        assertTrue(shown.toString(), shown.contains("Markets close higher as banking stocks rally"));
        // The absence check comes after a wait that saw the wanted story, so the list had loaded
        // when the other story was looked for.
        assertTrue(shown.toString(), !shown.contains("Startup raises funds to build electric buses"));
    }

    @Test
    public void onboardingFollowsThePickedTopicsAndGurus() throws Exception {
        // The container shows topic tiles first and the guru tiles later on the same screen.
        FollowItemsActivity pick = Robolectric.buildActivity(FollowItemsActivity.class).setup().get();
        waitForTexts(pick, texts -> texts.contains("Cricket"));
        for (String topic : new String[]{"Cricket", "Metro", "Cinema"}) {
            tile(pick, topic).performClick();
        }
        // Done is enabled after the three topic picks.
        assertTrue(pick.doneButton.isEnabled());
        // The first Done submits the topics and brings up the guru tiles.
        pick.doneButton.performClick();
        waitForTexts(pick, texts -> texts.contains("Rahul Menon"));
        for (String guru : new String[]{"Rahul Menon", "Asha Rao", "Priya Nair"}) {
            tile(pick, guru).performClick();
        }
        // The second Done submits the picked gurus and ends the screen.
        pick.doneButton.performClick();
        // Up to 50 rounds of 200 ms looper time and 100 ms real sleep, stopping as soon as the
        // screen is finishing.
        for (int i = 0; i < 50 && !pick.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue(pick.isFinishing());

        // The followed topics list now holds the three topics, and the own profile the three gurus.
        Bundle list = new Bundle();
        // The same number is queried as resulttype below, so the request and the query address the
        // same rows.
        list.putInt("type_string", 2000);
        list.putInt("story_launch_scenario", 0);
        // Fetches the followed topics from the server into TopicProvider, so the count below shows
        // what the server stored.
        assertTrue(request(SyncAdapter.SyncType.FOLLOWED_TOPIC_LIST, list).success);
        try (Cursor topics = app.getContentResolver().query(TopicProvider.CONTENT_URI, null, "resulttype=2000", null, null)) {
            // Exactly the three picked topics; a missing or doubled follow changes the count.
            assertEquals(3, topics.getCount());
        }
        Bundle own = new Bundle();
        own.putString("guruProfileId", "ana@corp.example");
        // resMessage carries the raw response body, and the check on it is a plain substring
        // match.
        String profile = request(SyncAdapter.SyncType.GURU_HOME, own).resMessage;
        // The count is quoted as a string in the body, so the match needs the quotes.
        assertTrue(profile, profile.contains("\"guruFollowingGuruscount\":\"3\""));
    }

    @Test
    public void doneOnThePickedTopicsClearsTheirTilesAtOnce() throws Exception {
        FollowItemsActivity pick = Robolectric.buildActivity(FollowItemsActivity.class).setup().get();
        waitForTexts(pick, texts -> texts.contains("Cricket"));
        for (String topic : new String[]{"Cricket", "Metro", "Cinema"}) {
            tile(pick, topic).performClick();
        }
        // The checks after this click run with no idling, so removing the topic tiles and
        // disabling Done must happen within the click itself.
        pick.doneButton.performClick();
        // The topic tiles go at once, while the guru list loads.
        assertEquals("topic tiles left after Done", 0, pick.flowContainer.getChildCount());
        assertFalse(pick.doneButton.isEnabled());
        waitForTexts(pick, texts -> texts.contains("Rahul Menon"));
        // Still disabled once the gurus show, since none has been picked yet.
        assertFalse(pick.doneButton.isEnabled());
    }

    /**
     * Finds a tile by its exact name and returns the inner layout the tests click, not the tile
     * itself.
     */
    private static View tile(FollowItemsActivity activity, String text) {
        for (int i = 0; i < activity.flowContainer.getChildCount(); i++) {
            View tile = activity.flowContainer.getChildAt(i);
            // Every child must hold a name view; a child without one makes the cast value null and
            // the getText call throw.
            if (((TextView) tile.findViewById(R.id.followtopic_topic_name)).getText().toString().equals(text)) {
                return tile.findViewById(R.id.followtopic_relative_layout);
            }
        }
        // Fails with the missing name, which reads better than a NullPointerException at the
        // click.
        throw new AssertionError("no tile " + text);
    }
}
