/*
 * Robolectric tests that drive the splash screen through its timed hand-off to the main screen,
 * with native graphics so views really draw. Before every test the application is granted three
 * permissions for the splash to use. Each test builds the splash, advances the main looper's
 * virtual clock and reads which activity the splash started. The first test then opens the main
 * screen from that intent, taps every drawer item to record what it opens, prints what the screen
 * shows and saves a PNG of it; collectTexts gathers that shown text.
 */
package com.jallenor.android.journalism.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.androidlib.RediffApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start as its users start it: the launcher opens the splash screen, which hands
 * over to the main screen. Prints what the main screen shows and saves a screenshot under
 * target/screens/ (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Runs before each test, so every splash built below finds these permissions already granted
     * on the application.
     */
    @Before
    public void grantThePermissionsTheSplashAsksFor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void splashScreenHandsOverToTheMainScreenWithItsDrawer() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the virtual clock by ten seconds, running each task posted for that span, so a
        // delayed hand-off fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Returns and removes the oldest recorded start; if the splash started nothing it is null
        // and the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BloggerActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so the main screen gets whatever extras the splash
        // put in it.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Menu drawer = main.navigationView.getMenu();
        List<String> items = new ArrayList<>();
        // Titles are kept in menu order, so items.get(i) names the same item the loop below taps
        // at index i.
        for (int i = 0; i < drawer.size(); i++) {
            items.add(drawer.getItem(i).getTitle().toString());
        }
        System.out.println("Main screen: " + main.getTitle());
        System.out.println("Drawer: " + items);
        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Shows: " + texts);
        assertTrue("logged-out drawer has the Login item", items.contains("Login"));

        List<String> opens = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            int id = drawer.getItem(i).getItemId();
            // Flags 0 run the item's action as a tap on it would.
            drawer.performIdentifierAction(id, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Taking the next start right after each tap ties at most one started activity to this
            // item.
            Intent started = shadowOf(main).getNextStartedActivity();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // A started activity takes precedence, shortened to its simple name
            // ("a.b.LoginActivity" becomes "LoginActivity"); otherwise the fragment now in
            // content_frame, else "nothing".
            opens.add(items.get(i) + " -> " + (started != null ? started.getComponent().getClassName().replaceAll(".*\\.", "")
                    : shown == null ? "nothing" : shown.getClass().getSimpleName()));
        }
        System.out.println("Opens: " + opens);
        assertTrue(opens.toString(), opens.contains("Login -> LoginActivity"));
        assertTrue(opens.toString(), opens.contains("Conversations -> ChatPagerFragment"));
        assertTrue(opens.toString(), opens.contains("Shopping -> WebUIFragment"));

        View root = main.getWindow().getDecorView();
        // A view not yet laid out can be 0 by 0, and createBitmap rejects zero sizes, so each side
        // is at least 1.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A relative path, so it resolves against the working directory the tests run in.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void splashStaysForTheTimeoutTheServerSet() {
        // As the config's splash section stores it (SettingsJsonParser).
        RediffApplication.appHelper.setString("splash_timeout", "2500");
        // With 2500 ms set, 1500 ms in is too early and 1500 + 1100 = 2600 ms is past it, so
        // exactly the second check sees the start.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull("still on the splash", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(BloggerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashTurnedWhileWaitingHandsOverToTheMainScreen() {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Half a second in, the rotation recreates the splash unless it handles the change itself;
        // controller.get() then returns whichever instance is live.
        controller.configurationChange(landscape);
        SplashScreenActivity turned = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(BloggerActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
        // The new instance must both start the main screen and finish itself.
        assertTrue("the turned splash closes", turned.isFinishing());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing.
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
