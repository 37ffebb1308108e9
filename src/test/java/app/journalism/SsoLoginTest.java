/*
 * Runs LoginActivity against a backend stub started once with two accounts, which the class first
 * tells through /stub endpoints to treat one domain as SAML and one user as two-factor. A sign-in
 * test types the username and waits for the login screen to start WebPageViewerActivity for a
 * result. It builds that page from the started intent and posts the page's form by plain HTTP. It
 * then pulls out the string the page's script would hand to the bridge, calls the bridge itself,
 * and forwards the page's result back to login. Other tests cover cancelling with the back key,
 * and a signed-in start that must register the device token with the stub. waitFor and idle pump
 * the main looper between real sleeps.
 */
package app.journalism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.BackendStub;
import app.chat.message2.ServiceHelper;
import app.http.PrefsCookieStore;
import app.res.ViewIds;
import app.response.ServerResponse;
import app.sync.SyncAdapter;
import app.ui.dialog.YesNoCancelDialogFragment;

import com.jallenor.android.journalism.ui.LoginActivity;
import com.jallenor.android.journalism.ui.SplashScreenActivity;
import com.jallenor.android.journalism.ui.WebPageViewerActivity;
import com.jallenor.androidlib.RediffApplication;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign-in through a web page (SAML domain, two-factor code) whose script hands the login answer
 * to WebPageViewerActivity's JavaScript bridge, and what a logged-in start sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoLoginTest {

    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Accounts are given as email:password pairs after the state directory.
        backend = BackendStub.start("target/stubs/backend-sso", "ana@corp.example:secret1", "cy@desk.example:secret3");
        http("PUT", "/stub/saml_domains", "[\"corp.example\"]");
        http("PUT", "/stub/two_factor", "[\"cy@desk.example\"]");
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void bindService() {
        // Robolectric gives every test a fresh application, so the service binding is repeated
        // before each test.
        BackendStub.bindService();
    }

    private static String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path
                : "http://127.0.0.1:8701" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The page the login screen opened for its result (request 1010). */
    private static WebPageViewerActivity openedPage(LoginActivity login) throws Exception {
        // Polls up to 200 rounds with 50 ms sleeps, about 10 seconds, for the login screen to
        // start an activity for its result.
        ShadowActivity.IntentForResult open = null;
        for (int i = 0; i < 200 && open == null; i++) {
            idle(0);
            open = shadowOf(login).getNextStartedActivityForResult();
            Thread.sleep(50);
        }
        assertNotNull("a sign-in page is opened", open);
        assertEquals(1010, open.requestCode);
        // setup runs the page's full lifecycle from the same intent, and the following assertion
        // checks that the url extra was loaded unchanged into its WebView.
        WebPageViewerActivity page = Robolectric.buildActivity(WebPageViewerActivity.class, open.intent).setup().get();
        assertEquals(open.intent.getStringExtra("url"), shadowOf(page.webView).getLastLoadedUrl());
        return page;
    }

    /**
     * The user fills in the page's form; the signed-in page's script calls the bridge with the
     * login answer, and the page's result goes back to the login screen.
     */
    private static void submitPage(LoginActivity login, WebPageViewerActivity page, String form) throws Exception {
        Uri url = Uri.parse(page.webView.getUrl());
        // Posts the form to the page's scheme, authority and path only, dropping the query string;
        // the form body carries those values instead.
        String signedIn = http("POST", url.getScheme() + "://" + url.getAuthority() + url.getPath(), form);
        // The non-greedy match takes the first double-quoted JavaScript literal after "var r=".
        // group(1) keeps the quotes, so JSONTokener.nextValue reads it as a JSON string and undoes
        // its escapes.
        Matcher script = Pattern.compile("var r=(\".*?\");").matcher(signedIn);
        assertTrue("the page ends with the bridge call: " + signedIn, script.find());
        // The object the page registered with its WebView under this name, cast to the page's
        // bridge type so the test can call it as the page's script would.
        Object bridge = shadowOf(page.webView).getJavascriptInterface("rediffBolUserLogin");
        ((WebPageViewerActivity.JsLoginBridge) bridge).postLoginResponse((String) new JSONTokener(script.group(1)).nextValue());
        // Handling the login answer must finish the page; if the bridge leaves it open, no result
        // is forwarded.
        assertTrue(page.isFinishing());
        // Robolectric does not carry a result between separately built activities, so the page's
        // result code and intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(login::isFinishing);
    }

    /**
     * True only when both the Rsc and the Rm cookie are present. Other cookies are ignored, and an
     * empty store gives false.
     */
    private static boolean hasSessionCookies() {
        boolean rsc = false;
        boolean rm = false;
        for (Cookie cookie : PrefsCookieStore.getInstance().getCookies()) {
            rsc |= cookie.getName().equals("Rsc");
            rm |= cookie.getName().equals("Rm");
        }
        return rsc && rm;
    }

    @Test
    public void signsInOnTheSamlPageOfTheCompanyDomain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // One second of idling lets the work posted during setup run before the fields are used.
        idle(1);
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText("ana@corp.example");
        login.findViewById(ViewIds.bLogin).performClick();
        WebPageViewerActivity page = openedPage(login);
        assertTrue(page.webView.getUrl().startsWith("http://127.0.0.1:8701/login/saml?domain=corp.example"));

        // The form is URL-encoded, so %40 stands for the @ in the email address.
        submitPage(login, page, "domain=corp.example&email=ana%40corp.example&password=secret1");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertEquals("ana@corp.example", RediffApplication.appHelper.getString("email", null));
        assertTrue("the answer's session became the app's cookies", hasSessionCookies());
    }

    @Test
    public void leavingTheSamlPageCancelsTheSignIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1);
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText("ana@corp.example");
        login.findViewById(ViewIds.bLogin).performClick();
        WebPageViewerActivity page = openedPage(login);
        // The back key must set the page's cancel result, which is forwarded just as in a
        // completed sign-in.
        page.onBackPressed();
        shadowOf(login).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle(1);

        // If no dialog is shown under this tag, the cast yields null and reading messageView
        // throws, which fails the test.
        Fragment dialog = login.getSupportFragmentManager().findFragmentByTag("confirmDialog");
        assertEquals("Login Cancelled", ((YesNoCancelDialogFragment) dialog).messageView.getText().toString());
        // The login button's tag marks the login step; "next" here means the flow did not move on
        // to the "pwd" step seen in the two-factor test.
        assertEquals("next", login.findViewById(ViewIds.bLogin).getTag());
        assertTrue(!RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
    }

    @Test
    public void twoFactorUserSignsInWithTheMailedCodeOnThePage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(1);
        ((EditText) login.findViewById(ViewIds.etUsernameField)).setText("cy@desk.example");
        login.findViewById(ViewIds.bLogin).performClick();
        // For a user outside the SAML domains, the first click leads to the password step, which
        // the button's tag marks as "pwd".
        waitFor(() -> "pwd".equals(login.findViewById(ViewIds.bLogin).getTag()));
        ((EditText) login.findViewById(ViewIds.etPasswordField)).setText("secret3");
        login.findViewById(ViewIds.bLogin).performClick();

        // The login answer asks for the second factor (217): the code page opens.
        WebPageViewerActivity page = openedPage(login);
        // The code page carries a token in its query, which the form must send back together with
        // the mailed code.
        String token = Uri.parse(page.webView.getUrl()).getQueryParameter("token");
        JSONArray outbox = new JSONArray(http("GET", "/stub/outbox", null));
        // The last outbox entry is the newest mail. substring(14) drops the 14 characters of
        // "Sign-in code: " and leaves only the code.
        String mail = outbox.getJSONObject(outbox.length() - 1).getString("body");
        assertTrue(mail, mail.startsWith("Sign-in code: "));
        submitPage(login, page, "token=" + URLEncoder.encode(token, "UTF-8") + "&code=" + mail.substring(14));

        assertTrue(RediffApplication.appHelper.getBoolean("rediffmp_login_done", false));
        assertEquals("cy@desk.example", RediffApplication.appHelper.getString("email", null));
    }

    @Test
    public void loggedInStartRefreshesTheDeviceTokenAndTheUsersRights() throws Exception {
        Bundle credentials = new Bundle();
        credentials.putString("user_name", "ana@corp.example");
        credentials.putString("password", "secret1");
        // Opens the LOGIN session directly through the bound service, without the login screen, so
        // the splash start below finds the app already signed in.
        assertTrue(((ServerResponse) ServiceHelper.getService().openSession(SyncAdapter.SyncType.LOGIN.ordinal(), credentials, true)).success);
        RediffApplication.appHelper.setString("device_token", "push-token-ana-1");
        // Reset to 0, so the wait below can only pass once the start has set it to 1.
        RediffApplication.appHelper.setInt("rbolchatupload", 0);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Any exception, such as the stub not answering or the device entry lacking a token,
        // counts as not done yet, so waitFor keeps polling.
        waitFor(() -> {
            try {
                JSONObject devices = new JSONObject(http("GET", "/stub/state", null)).getJSONObject("devices");
                JSONObject device = devices.optJSONObject(RediffApplication.deviceId);
                return device != null && "push-token-ana-1".equals(device.getString("token"))
                        && RediffApplication.appHelper.getInt("rbolchatupload", 0) == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Once the token is registered, the same device entry must also carry the signed-in user's
        // email.
        assertEquals("ana@corp.example", new JSONObject(http("GET", "/stub/state", null))
                .getJSONObject("devices").getJSONObject(RediffApplication.deviceId).getString("email"));
    }

    /**
     * A boolean check that waitFor repeats; the tests pass lambdas and method references such as
     * login::isFinishing.
     */
    private interface Condition {
        boolean holds();
    }

    /**
     * Each of up to 200 rounds drains the main looper, checks the condition, then sleeps 50 ms;
     * after about 10 seconds it throws AssertionError("timed out").
     */
    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle(0);
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * idleFor advances the virtual clock and runs the tasks that fall due; idle then runs whatever
     * is due now, so idle(0) only drains pending work.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
