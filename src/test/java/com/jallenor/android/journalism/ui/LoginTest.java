/*
 * Drives sign-in end to end under Robolectric against a separate backend stub process. The main
 * screen is built and the sign-in screen is then built from the intent it recorded, the fields are
 * filled and the button is clicked. Results are checked in the preferences, the cookie store and
 * the drawer. Work done off the main thread is awaited by polling a condition while draining the
 * main looper. The service binder must be installed before any screen is built.
 */
package com.jallenor.android.journalism.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import app.chat.message2.ServiceHelper;
import app.http.PrefsCookieStore;
import app.res.ViewIds;
import app.ui.dialog.YesNoCancelDialogFragment;

import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.androidlib.RediffApplication;

import org.apache.http.cookie.Cookie;
import app.BackendStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Two-step sign-in as the user does it: the main screen's Login item opens LoginActivity; the
 * e-mail step asks the backend stub whether the domain signs in by SAML, the password step logs
 * in; the app is then logged in and the main screen shows the drawer of the server config. The
 * screen's own checks say in words what is wrong, and the phone step's confirm dialog names the
 * number typed.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * One stub process serves the whole class: it is started before the first test and ended after
     * the last.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-login", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // waitFor blocks until the process has exited, so the class does not end with the stub
        // still running.
        backend.waitFor();
    }

    @Test
    public void signsInWithEmailThenPasswordFromTheMainScreen() throws Exception {
        // Robolectric does not connect the Application's bindService; the binder is handed over as
        // onServiceConnected would.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
        // setup() runs the activity through create, start and resume. The following idle lets
        // delayed work posted on the way run, so the drawer is filled before it is read.
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        idle(2);
        assertTrue(drawer(main).contains("Login"));

        // The drawer's Login item opens the sign-in screen for a result.
        main.navigationView.getMenu().performIdentifierAction(123, 0);
        // Robolectric only records the started intent and does not open the screen. The sign-in
        // screen is therefore built from this intent, and its request code is kept for handing the
        // result back.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), open.intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open.intent).setup().get();
        idle(1);
        EditText email = login.findViewById(ViewIds.etUsernameField);
        EditText password = login.findViewById(ViewIds.etPasswordField);

        // Step one refuses an empty e-mail and the free-mail domains, saying why.
        login.findViewById(ViewIds.bLogin).performClick();
        assertEquals("Enter a valid e-mail address.", String.valueOf(email.getError()));
        email.setText("someone@webmail.example");
        login.findViewById(ViewIds.bLogin).performClick();
        assertEquals("Free mail addresses can't sign in. Use your work e-mail address.",
                String.valueOf(email.getError()));

        // A company address: the SAML check says no SAML, so the password step opens.
        email.setText("ana@corp.example");
        login.findViewById(ViewIds.bLogin).performClick();
        // The button's tag turning "pwd" marks the switch to the password step. The SAML check
        // answers off the main thread, so the test polls instead of asserting right after the
        // click.
        waitFor(() -> "pwd".equals(login.findViewById(ViewIds.bLogin).getTag()));
        assertTrue(password.isEnabled());
        login.findViewById(ViewIds.bLogin).performClick();
        assertEquals("Enter your password.", String.valueOf(password.getError()));

        password.setText("secret1");
        login.findViewById(ViewIds.bLogin).performClick();
        // The screen finishing is the sign that the login answer came back and was handled.
        waitFor(login::isFinishing);

        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertEquals("ana@corp.example", RediffApplication.appHelper.getString("email", null));
        List<String> cookies = new ArrayList<>();
        for (Cookie cookie : PrefsCookieStore.getInstance().getCookies()) {
            cookies.add(cookie.getName());
        }
        // The message carries the stored cookie names so that a failure shows what was kept.
        assertTrue("session cookies stored: " + cookies, cookies.contains("Rsc") && cookies.contains("Rm"));
        assertEquals("1700", RediffApplication.appHelper.getString("launchmenuid", null));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertTrue(result.hasExtra("menu_id_after"));

        // Back on the main screen: the drawer is the server config's menu, without Login.
        main.onActivityResult(open.requestCode, shadowOf(login).getResultCode(), result);
        idle(2);
        List<String> items = drawer(main);
        System.out.println("Drawer after login: " + items);
        assertFalse(items.contains("Login"));
        assertTrue(items.containsAll(List.of("Conversations", "Write a story", "My Stories", "Drafts")));
    }

    @Test
    public void phoneConfirmDialogShowsTheNumberTyped() {
        // An Intent whose action is "mobile" opens the screen on the phone step, whose name and
        // number fields are filled next.
        LoginActivity phone = Robolectric.buildActivity(LoginActivity.class, new Intent("mobile")).setup().get();
        idle(1);
        ((EditText) phone.findViewById(ViewIds.nameField)).setText("Ana");
        ((EditText) phone.findViewById(ViewIds.phone_number_confirmation_phone_number)).setText("9820012345");
        phone.findViewById(ViewIds.phone_number_confirmation_button).performClick();
        // DialogFragment.show commits its transaction asynchronously, so the looper is drained
        // before the fragment is looked up by its tag.
        idle(0);
        YesNoCancelDialogFragment confirm = (YesNoCancelDialogFragment) phone.getSupportFragmentManager()
                .findFragmentByTag("confirmDialog");
        assertEquals("We will send a code by SMS to 9820012345. Is this number right?",
                confirm.messageView.getText().toString());
    }

    /**
     * Collects the titles of the menu's items in menu order; the checks compare shown wording.
     */
    private static List<String> drawer(BloggerActivity main) {
        Menu menu = main.navigationView.getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        return items;
    }

    private interface Condition {
        boolean holds();
    }

    /** Lets the AsyncTasks finish on their threads and their results reach the main looper. */
    private static void waitFor(Condition condition) throws Exception {
        // Runs at most 200 rounds with a 50 ms sleep each, about 10 s of real time. Each round
        // drains the main looper first, so results posted by background threads arrive before the
        // condition is checked.
        for (int i = 0; i < 200; i++) {
            idle(0);
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void idle(int seconds) {
        // idleFor advances the looper clock and runs tasks that fall due; idle then runs what is
        // due at the new time. With 0 only what is already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
