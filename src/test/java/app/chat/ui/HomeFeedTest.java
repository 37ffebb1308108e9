/*
 * Starts the backend once for the class and walks the app's real launch path: the splash screen,
 * the main screen it starts, then a drawer item. The feed list is polled while both the main
 * looper and real time advance. Its visible texts are collected in tree order, so the assertion on
 * their indices checks the order in which the rows are laid out.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message2.ServiceHelper;

import com.jallenor.android.enterprisechat.R;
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

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The user opens "Happening Now" from the main screen's drawer; the Home page's "Now" feed
 * (apiType 3000) asks the backend stub for its stories (TRENDING) and the list shows them, newest
 * first, as the stub's news state holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Started before the test and ended after it; the feed's stories come from this process.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Only the state folder is given, with no account, and the test signs nobody in.
        backend = BackendStub.start("target/stubs/backend-news-test");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // destroy asks the process to end; waitFor blocks until it has.
        backend.destroy();
        backend.waitFor();
    }

    @Test
    public void happeningNowShowsTheServersStoriesNewestFirst() throws Exception {
        // Granted before any component is built, since Robolectric grants no runtime permissions
        // on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The application binds RediffNewsCenterService; Robolectric connects no service on its
        // own, so the test hands the service's binder to ServiceHelper as the connection would.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        // setup() creates, starts and resumes the splash screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Ten seconds of Robolectric clock run the splash's posted and delayed work at once, with
        // no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The intent the splash started; Robolectric records it instead of opening the next
        // screen.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the splash's intent, so the main screen gets the same extras a real launch
        // would.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class, next).setup().get();
        // Two more seconds of looper time let the main screen's start-up work run before the
        // drawer is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The user picks "Happening Now" in the drawer.
        assertTrue(main.navigationView.getMenu().performIdentifierAction(1000, 0));

        // Cleared at the start of every round, so after the loop it holds only the last round's
        // texts.
        List<String> shown = new ArrayList<>();
        // Up to 100 rounds, ending early once the monsoon story is seen. The other two titles are
        // not part of the stop condition and are checked only in the assertion.
        for (int i = 0; i < 100 && !shown.contains("Monsoon arrives early over the southern coast"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
            // Looked up every round because the list may not exist until the feed's view is
            // created; null just means another round.
            RecyclerView list = (RecyclerView) main.findViewById(R.id.trendingrecyclerView);
            shown.clear();
            if (list != null) {
                // Measuring and laying out at 1080 by 20000 pixels lets the RecyclerView create
                // and bind enough rows to reach all three stories.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 20000);
                // Only the list is walked, so titles elsewhere on the screen cannot shift the
                // indices.
                collectTexts(list, shown);
            }
        }
        // Printed so that a failing run's log shows what the feed held.
        System.out.println("Now feed shows: " + shown);
        // indexOf gives -1 for a missing title and otherwise its first position among the
        // collected texts.
        int metro = shown.indexOf("City council approves new metro line to the airport");
        int monsoon = shown.indexOf("Monsoon arrives early over the southern coast");
        int fares = shown.indexOf("Metro fares to stay unchanged this year");
        // Worked case: texts holding the metro, monsoon and fares titles at positions 0, 1 and 2
        // pass; a missing fares title gives -1 and fails the last comparison.
        assertTrue("the stub's stories are listed: " + shown, metro >= 0 && monsoon > metro && fares > monsoon);
    }

    /**
     * Same walk as in the guru tests: visible TextViews with text, depth-first, with hidden
     * subtrees skipped.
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
