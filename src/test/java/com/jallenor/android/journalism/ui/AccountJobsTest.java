/*
 * Robolectric tests that drive the login and main screens against a backend stub started with one
 * account. The tests cover a refused domain, a wrong password, a wrong SMS code, sign-up with
 * e-mail verification followed by sign-in, and sign-out back to the logged-out drawer. Each test
 * first creates the news-center service and hands its binder to ServiceHelper. Requests are
 * answered on background threads, so the helpers combine main-looper idling with short real
 * sleeps. waitFor polls a condition, and waitForOutbox polls the stub's outbox of sent SMS and
 * mail. Outcomes are read from dialog text, fragments, the drawer's menu titles, stored preference
 * flags and the cookie store.
 */
package com.jallenor.android.journalism.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.message2.ServiceHelper;
import app.http.PrefsCookieStore;
import app.login.fragments.EmailVerificationFragment;
import app.login.fragments.PhoneVerificationFragment;
import app.login.fragments.SignUpFragment;
import app.res.Strings;
import app.res.ViewIds;
import app.ui.dialog.YesNoCancelDialogFragment;

import com.jallenor.android.journalism.service.RediffNewsCenterService;
import com.jallenor.androidlib.RediffApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import app.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account jobs besides the plain sign-in (LoginTest): the error paths the login screens
 * handle, sign-up with e-mail verification then sign-in, and sign-out back to the logged-out drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The stub starts with one account; the second is created by the sign-up test, so that test
     * relies on the stub keeping its data between tests.
     */
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start("target/stubs/backend-account", "ana@corp.example:secret1");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Robolectric does not connect the Application's bindService; the binder is handed over as
        // onServiceConnected would.
        RediffNewsCenterService service = Robolectric.buildService(RediffNewsCenterService.class).create().get();
        ServiceHelper.setService(service.onBind(new Intent()));
    }

    @Test
    public void showsWrongPasswordRefusedDomainAndWrongCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Advancing one second lets posts delayed at the screen's start run before the fields are
        // used.
        idle(1);
        EditText email = login.findViewById(ViewIds.etUsernameField);

        // A free-mail domain is refused on the login screen with its message.
        email.setText("someone@webmail.example");
        login.findViewById(ViewIds.bLogin).performClick();
        // String.valueOf turns a missing error into "null", so a missing error fails with a
        // readable mismatch rather than an exception.
        assertEquals(login.getString(Strings.free_user_toast), String.valueOf(email.getError()));

        // A wrong password: the server's message in the dialog, the password step stays.
        email.setText("ana@corp.example");
        login.findViewById(ViewIds.bLogin).performClick();
        // The login button's tag becomes "pwd" once the screen has moved to the password step.
        waitFor(() -> "pwd".equals(login.findViewById(ViewIds.bLogin).getTag()));
        ((EditText) login.findViewById(ViewIds.etPasswordField)).setText("wrong-one");
        login.findViewById(ViewIds.bLogin).performClick();
        waitFor(() -> dialogMessage(login) != null);
        assertEquals("The e-mail address or password is wrong.", dialogMessage(login));
        // The login-done flag must stay false after a refused password.
        assertFalse(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertFalse(login.isFinishing());

        // Phone verification: the code arrives by SMS, a wrong code is refused.
        LoginActivity phone = Robolectric.buildActivity(LoginActivity.class, new Intent("mobile")).setup().get();
        idle(1);
        PhoneVerificationFragment step = (PhoneVerificationFragment) phone.getSupportFragmentManager()
                .findFragmentByTag(PhoneVerificationFragment.class.getSimpleName());
        assertNotNull(step);
        ((EditText) phone.findViewById(ViewIds.nameField)).setText("Ana");
        ((EditText) phone.findViewById(ViewIds.phone_number_confirmation_phone_number)).setText("9820012345");
        // The country code is read from the screen, so the expected SMS recipient matches whatever
        // default it shows. For example, a shown "44" gives "+449820012345".
        String countryCode = ((EditText) phone.findViewById(ViewIds.registration_cc)).getText().toString();
        System.out.println("Country code shown: " + countryCode);
        phone.findViewById(ViewIds.phone_number_confirmation_button).performClick();
        // idle(0) runs what is already posted without moving the clock, so the confirmation dialog
        // has been added before it is looked up.
        idle(0);
        YesNoCancelDialogFragment sendSms = (YesNoCancelDialogFragment) phone.getSupportFragmentManager()
                .findFragmentByTag("confirmDialog");
        sendSms.positiveButton.performClick();
        String sms = waitForOutbox("sms", "+" + countryCode + "9820012345");
        // The code is the run of digits after "OTP is: " in the SMS body.
        Matcher code = Pattern.compile("OTP is: (\\d+)").matcher(sms);
        assertTrue(sms, code.find());
        // The wrong code is chosen so it can never equal the real one: 22222 if the real code is
        // 11111, otherwise 11111.
        String wrong = code.group(1).equals("11111") ? "22222" : "11111";
        assertNotEquals(code.group(1), wrong);
        ((EditText) phone.findViewById(ViewIds.phone_number_confirmation_verification_code)).setText(wrong);
        phone.findViewById(ViewIds.sms_verification_code_confirmation_button).performClick();
        waitFor(() -> "The code is wrong.".equals(dialogMessage(phone)));
        // After a refused code the screen offers a call instead.
        assertEquals(View.VISIBLE, phone.findViewById(ViewIds.phone_number_confirmation_call_instead).getVisibility());
        assertFalse(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
    }

    @Test
    public void signsUpVerifiesTheMailThenSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1);
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText("bo@corp.example");
        // The sign-up button carries the typed address over to the sign-up form, which the next
        // assertion checks.
        login.findViewById(ViewIds.bSignUp).performClick();
        idle(0);
        SignUpFragment signUp = (SignUpFragment) login.getSupportFragmentManager()
                .findFragmentByTag(SignUpFragment.class.getSimpleName());
        assertNotNull(signUp);
        assertEquals("bo@corp.example", signUp.emailField.getText().toString());
        signUp.usernameField.setText("Bo");
        signUp.passwordField.setText("secret2");
        signUp.signUpButton.performClick();

        // 203: the e-mail verification screen and the server's message.
        waitFor(() -> login.getSupportFragmentManager()
                .findFragmentByTag(EmailVerificationFragment.class.getSimpleName()) != null
                && dialogMessage(login) != null);
        assertTrue(dialogMessage(login), dialogMessage(login).startsWith("Account created."));

        // The verification mail in the stub's outbox; its link is opened as from the mail.
        String mail = waitForOutbox("mail", "bo@corp.example");
        // The link is the first http URL containing "/verify?token=". \S+ stops at whitespace, so
        // text after the link is not included.
        Matcher link = Pattern.compile("(http://\\S+/verify\\?token=\\S+)").matcher(mail);
        assertTrue(mail, link.find());
        HttpURLConnection open = (HttpURLConnection) new URL(link.group(1)).openConnection();
        // The link is opened over plain HTTP as a mail reader would; 200 means the stub accepted
        // the token.
        assertEquals(200, open.getResponseCode());
        open.disconnect();

        // Signing in as the new user.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1);
        signIn(again, "bo@corp.example", "secret2");
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        // The new account's address is stored as the signed-in user.
        assertEquals("bo@corp.example", RediffApplication.appHelper.getString("email", null));
    }

    @Test
    public void signsOutToTheLoggedOutDrawer() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1);
        signIn(login, "ana@corp.example", "secret1");
        BloggerActivity main = Robolectric.buildActivity(BloggerActivity.class).setup().get();
        // The opened screen's own requests finish before the session ends (a request answered
        // 401 gives the screens' tasks a null result; PreviewScreenOwner reads it unchecked).
        java.util.concurrent.ThreadPoolExecutor tasks =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Loops for at least 20 rounds, and then until five rounds in a row find the AsyncTask
        // pool with no active task and an empty queue. It stops at 300 rounds in any case. quiet
        // drops back to 0 whenever a task appears; for example, a task started in round 22
        // restarts the count.
        for (int i = 0, quiet = 0; i < 300 && (i < 20 || quiet < 5); i++) {
            idle(1);
            Thread.sleep(100);
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        // While signed in, the drawer has no Login entry.
        assertFalse(drawer(main).contains("Login"));

        // The server ends the session (LOGOUT through the service path) ...
        Object reply = ((app.newscenter.service.NewsCenterBinder) ServiceHelper.getService()).openSession(
                app.sync.SyncAdapter.SyncType.LOGOUT.ordinal(), null, true);
        assertEquals("success", ((app.response.ServerResponse) reply).resMessage);
        // ... and the app resets as it does when a page or list reports the ended session.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("forcelogout"));
        // Two seconds of looper time let the receiver finish resetting the flags, cookies and
        // drawer.
        idle(2);

        assertFalse(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_logout_done", false));
        assertTrue(PrefsCookieStore.getInstance().getCookies().stream()
                .noneMatch(c -> c.getName().equals("Rsc") || c.getName().equals("Rm")));
        List<String> items = drawer(main);
        System.out.println("Drawer after logout: " + items);
        assertTrue(items.contains("Login"));
        // The sign-in screen is offered again.
        Intent next = shadowOf(main).getNextStartedActivity();
        // The sign-in screen is the next activity started from the main screen.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The first click moves to the password step, which waitFor detects by the "pwd" tag. The
     * second click submits. The helper returns once the activity is finishing, which is taken to
     * mean a successful sign-in; a refused password makes waitFor time out.
     */
    private static void signIn(LoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText(user);
        login.findViewById(ViewIds.bLogin).performClick();
        waitFor(() -> "pwd".equals(login.findViewById(ViewIds.bLogin).getTag()));
        ((EditText) login.findViewById(ViewIds.etPasswordField)).setText(password);
        login.findViewById(ViewIds.bLogin).performClick();
        waitFor(login::isFinishing);
    }

    private static String dialogMessage(LoginActivity activity) {
        // Returns null while no dialog is under the "confirmDialog" tag, while it is of another
        // type, or while its message view is not yet created, so callers can poll it through
        // waitFor.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        if (!(dialog instanceof YesNoCancelDialogFragment)
                || ((YesNoCancelDialogFragment) dialog).messageView == null) {
            return null;
        }
        return ((YesNoCancelDialogFragment) dialog).messageView.getText().toString();
    }

    /** The newest message of the stub's outbox of that kind to that address. */
    private static String waitForOutbox(String kind, String to) throws Exception {
        // Polls the stub's outbox up to 100 times with 50 ms sleeps. Entries are scanned from the
        // end so the newest match wins. The body field is preferred, then the text field, and an
        // empty string is returned if an entry has neither.
        for (int i = 0; i < 100; i++) {
            // Idling between polls lets main-thread work that sends the SMS or mail run.
            idle(0);
            HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8701/stub/outbox").openConnection();
            String body;
            try (InputStream in = get.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray outbox = new JSONArray(body);
            for (int j = outbox.length() - 1; j >= 0; j--) {
                JSONObject item = outbox.getJSONObject(j);
                if (kind.equals(item.getString("kind")) && to.equals(item.getString("to"))) {
                    return item.optString("body", item.optString("text"));
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing in the outbox for " + to);
    }

    private static List<String> drawer(BloggerActivity main) {
        // Lists only the top-level menu titles in order, so items inside submenus are not
        // included.
        Menu menu = main.navigationView.getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getTitle().toString());
        }
        return items;
    }

    /**
     * Lets waitFor take a lambda or method reference that is checked after each idle.
     */
    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws Exception {
        // Up to 200 rounds of idle, check and 50 ms sleep, about 10 s of real time. The real sleep
        // gives responses on other threads time to arrive, since idling the looper does not run
        // those threads.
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
        // idleFor moves the clock forward and runs the tasks due by then. The idle() that follows
        // runs what those tasks posted for the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

}
