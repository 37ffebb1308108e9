/*
 * Static helpers that keep no fields of their own, so each call depends only on its arguments and
 * on the Android, EventBus and ChatUtils services it reaches. They fall into a few groups. One
 * writes sync results into Intent extras and sends them through LocalBroadcastManager. One logs an
 * exception by appending its localized message to a caller's StringBuilder and passing the text to
 * Log or ChatUtils. Others join strings and values, or build Bundles, Uris, views and request
 * pairs. Several methods both change a passed-in builder or intent and return a value, so callers
 * see the change in both places.
 */
package app.helpers;

import org.greenrobot.eventbus.EventBus;
import app.chat.message2.ChatUtils;
import app.response.ServerResponse;
import app.sync.SyncAdapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import core.dispatch.Dispatcher;
import core.dispatch.DispatchException;
import core.dispatch.Formatter;
import com.github.mrengineer13.snackbar.SnackBar;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class AppUtils {
    /**
     * The sync type is stored as its enum ordinal, so receivers read an int and map it back
     * through SyncType.values(); the third constant is stored as 2. The success flag goes under
     * the request-code key, and the error code is returned rather than stored.
     */
    public static int putOrdinalAndCode(SyncAdapter.SyncType type, Intent intent, String extrasAction, ServerResponse serverResponse, String extrasRequestCode) {
        intent.putExtra(extrasAction, type.ordinal());
        intent.putExtra(extrasRequestCode, serverResponse.success);
        return serverResponse.errorCode;
    }

    /**
     * Unlike putOrdinalAndCode, the type here is a raw int, and the value under the request-code
     * key is the response's error string.
     */
    public static void putIntAndCode(Intent intent, String extrasAction, int type, ServerResponse serverResponse, String extrasRequestCode) {
        intent.putExtra(extrasAction, type);
        intent.putExtra(extrasRequestCode, serverResponse.errorString);
    }

    /**
     * Shifts by from, multiplies by scale, then offsets by to; for value 5, from 2, scale 10 and
     * to 1 the result is (5 − 2) × 10 + 1 = 31.
     */
    public static float mapValue(float value, float from, float scale, float to) {
        return (value - from) * scale + to;
    }

    public static ServerResponse logErrorResult(Exception e) {
        // Prints the stack trace to standard error and hands back a new default response, so the
        // caller gets a result object instead of the exception.
        e.printStackTrace();
        return new ServerResponse();
    }

    public static ServerResponse logErrorToSinkResult(Exception e, StringBuilder messageBuilder, ChatUtils.LogLevel level, String category) {
        // The caller's builder keeps the appended message after the call; the same text is logged
        // at the given level and a new default response is returned.
        messageBuilder.append(e.getLocalizedMessage());
        ChatUtils.logByLevel(level, category, messageBuilder.toString());
        return new ServerResponse();
    }

    public static Context broadcastAndGetAppContext(SyncAdapter syncAdapter, Intent intent) {
        // The local broadcast manager delivers only to receivers registered in this process; the
        // returned context is the application context, not the adapter's own.
        LocalBroadcastManager.getInstance(syncAdapter.getContext()).sendBroadcast(intent);
        return syncAdapter.getContext().getApplicationContext();
    }

    public static Intent setComponentName(String packageName, String className, Intent intent) {
        // Returns the same intent after setComponent, now explicit for the given package and
        // class.
        return intent.setComponent(new ComponentName(packageName, className));
    }

    public static View inflateView(ViewGroup parent, int resId, ViewGroup rootView, boolean attachToRoot) {
        // The inflater comes from the parent's context while inflation uses rootView; with
        // attachToRoot true and a non-null rootView, the root is returned instead of the new view.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(resId, rootView, attachToRoot);
    }

    // Passes the index to the dispatcher and returns a fresh exception for the caller to throw.
    public static DispatchException dispatchIndex(Dispatcher dispatcher, int index) throws DispatchException {
        // If dispatch throws, that exception propagates and no new exception is created.
        dispatcher.dispatch(index);
        return new DispatchException();
    }

    public static String concatWithCapacity(int capacity, String part1, String part2, String part3) {
        // Capacity only presizes the builder, which grows past it as needed; a negative capacity
        // throws NegativeArraySizeException.
        return new StringBuilder(capacity).append(part1).append(part2).append(part3).toString();
    }

    public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
        // Each object is rendered by toString, so a missing adapter or layout manager shows as
        // "null"; the result is the whole builder, including earlier contents.
        builder.append(" " + view + ", adapter:" + view.getAdapter() + ", layout:" + view.getLayoutManager() + ", context:" + view.getContext());
        return builder.toString();
    }

    public static String concatChar(String prefix, char ch, String suffix) {
        // String concatenation turns a null argument into the text "null" rather than failing; the
        // concat helpers below behave the same.
        return prefix + ch + suffix;
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatLong(String prefix, long value) {
        return prefix + value;
    }

    public static String concatUri(String prefix, Uri uri) {
        return prefix + uri;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatClassInt(String prefix, Class<?> cls, String infix, int value) {
        // A Class renders as "class " plus its full name, so String.class with infix ":" and 3
        // gives "class java.lang.String:3" after the prefix.
        return prefix + cls + infix + value;
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }

    public static String concatTriple(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatQuad(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String appendIntChar(StringBuilder builder, int value, char ch) {
        // Returns the entire builder, including text it held before, not only the two appended
        // parts.
        builder.append(value);
        builder.append(ch);
        return builder.toString();
    }

    public static String appendIntString(StringBuilder builder, int value, String str) {
        builder.append(value);
        builder.append(str);
        return builder.toString();
    }

    public static String appendPair(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    public static StringBuilder registerAndBuild(Object event, String prefix) {
        // Registers the object on the default EventBus, where it stays subscribed until
        // unregistered; EventBus throws if it has no subscriber methods or is already registered.
        EventBus.getDefault().register(event);
        return new StringBuilder(prefix);
    }

    public static StringBuilder newBuilderWith(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder buildStringInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder buildQuint(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static void appendSumFormatted(int a, int b, int c, Formatter formatter, StringBuilder builder) {
        // The three ints are summed before formatting and the addition wraps on overflow, so
        // Integer.MAX_VALUE + 1 + 0 is formatted as Integer.MIN_VALUE.
        builder.append(formatter.format(a + b + c));
    }

    public static void putOrdinalAndBroadcast(SyncAdapter.SyncType type, Intent intent, String extrasAction, SyncAdapter syncAdapter, Intent broadcastIntent) {
        // The ordinal is written into intent while broadcastIntent is the one sent, so receivers
        // see the extra only when both arguments are the same intent.
        intent.putExtra(extrasAction, type.ordinal());
        LocalBroadcastManager.getInstance(syncAdapter.getContext()).sendBroadcast(broadcastIntent);
    }

    public static void logErrorToContext(Exception e, StringBuilder messageBuilder, Context context, String category) {
        messageBuilder.append(e.getLocalizedMessage());
        ChatUtils.writeLog(context, category, messageBuilder.toString());
    }

    public static void logErrorTag(Exception e, StringBuilder messageBuilder, String category) {
        messageBuilder.append(e.getLocalizedMessage());
        Log.e(category, messageBuilder.toString());
    }

    public static void addNameValuePair(String name, String value, ArrayList pairs) {
        // Adds at the end of the caller's list; repeated names become separate pairs.
        pairs.add(new BasicNameValuePair(name, value));
    }

    public static void appendToView(StringBuilder builder, String text, TextView view) {
        builder.append(text);
        // The TextView shows the full builder contents, so earlier appends appear too.
        view.setText(builder.toString());
    }

    public static void appendTriple(StringBuilder builder, String a, String b, String c) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
    }

    public static void appendQuad(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
        builder.append(d);
    }

    public static void putShortAndInt(short value, SnackBar.Builder builder, int value2) {
        // The short is boxed with Short.valueOf before being passed to withDuration.
        builder.withDuration(Short.valueOf(value));
        builder.withActionMessageId(value2);
    }

    public static int lengthPlusInt(String text, int extra) {
        // String.valueOf turns null into "null", so null text counts as length 4; "abc" with extra
        // 2 gives 5.
        return String.valueOf(text).length() + extra;
    }

    public static Uri buildUri(StringBuilder builder, String a, String b, String c) {
        builder.append(a);
        builder.append(b);
        builder.append(c);
        // Uri.parse does not validate, so the joined text becomes a Uri even when malformed.
        return Uri.parse(builder.toString());
    }

    public static Bundle bundleTwoPairs(String k1, String v1, String k2, String v2) {
        Bundle bundle = new Bundle();
        bundle.putString(k1, v1);
        // If k1 equals k2, the second value replaces the first, leaving one entry.
        bundle.putString(k2, v2);
        return bundle;
    }

    public static StringBuilder concatBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder concatBuilderTriple(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static void logErrorToSinkVoid(Exception e, StringBuilder messageBuilder, ChatUtils.LogLevel level, String category) {
        // Same as logErrorToSinkResult, but with no response returned.
        messageBuilder.append(e.getLocalizedMessage());
        ChatUtils.logByLevel(level, category, messageBuilder.toString());
    }

    public static void logDebugInt(String prefix, int value, String category) {
        Log.d(category, prefix + value);
    }

    public static void logVerboseFragment(String message, Fragment fragment, String category) {
        Log.v(category, message + fragment);
    }

    public static Bundle bundleInt(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    public static Bundle bundleString(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
