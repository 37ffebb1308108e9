/*
 * Unrelated static helpers that share the default SharedPreferences. getDeviceId makes and keeps
 * the device id. registerDevice stores that id as the push uuid, starts the push service and sets
 * the registered flag, in that order. The other helpers only compute or delegate.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.jallenor.android.journalism.service.EdgePushService;
import com.jallenor.androidlib.support.push.PushService;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers: dp to pixels, user ids from mail addresses, the device id and its push
 * registration, and page connections.
 */
public class DimensionUtils {

    private static final String DEVICE_ID = "device_id";
    private static final String PUSH_UUID = "rediff.push.uuid";
    private static final String PUSH_REGISTERED = "rediff.push.notifregistered";

    /**
     * Density-independent pixels to whole pixels, rounded.
     */
    public static int dpToPx(float dp, Resources resources) {
        // For example, 10 dp at density 2.625 is 26.25 px and becomes 26, and 3 dp at density 1.5
        // is 4.5 and rounds up to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics()));
    }

    /**
     * The id a user goes by in chat and profile data: the mail address, decoded from its cookie
     * form ("%40" for "@"), trimmed and in lower case. For example " Ann%40Mail.example" gives
     * "ann@mail.example". null stays null.
     */
    public static String toProfileId(String mail) {
        if (mail == null) {
            return null;
        }
        // Locale.US keeps lower-casing the same on every device; a locale such as Turkish would
        // turn "I" into a dotless i.
        return mail.replace("%40", "@").trim().toLowerCase(Locale.US);
    }

    /**
     * A random id made on first use and kept in the default preferences: 32 hex digits.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString(DEVICE_ID, null);
        // Only a missing value makes a new id; an empty stored string is returned as it is.
        if (deviceId == null) {
            // The UUID string loses its four dashes, so 36 characters become 32.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is stored before it is returned and a second
            // call reads the same id.
            prefs.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * Registers this device for push messages: stores the device id as the push uuid that
     * incoming pushes are checked against, starts the push service, which connects and
     * subscribes with that id, and marks the device registered.
     */
    public static void registerDevice(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored before the service starts, so the uuid is in place when the service reads it.
        prefs.edit().putString(PUSH_UUID, getDeviceId(context)).commit();
        Intent intent = new Intent(context, EdgePushService.class);
        intent.setAction(PushService.actionStart);
        context.startService(intent);
        // The flag is set after startService returns, which only means the start was requested,
        // not that subscribing worked.
        prefs.edit().putBoolean(PUSH_REGISTERED, true).commit();
    }

    /**
     * A jsoup connection to url; get() fetches and parses the page.
     */
    public static Connection connect(String url) {
        return Jsoup.connect(url);
    }
}
