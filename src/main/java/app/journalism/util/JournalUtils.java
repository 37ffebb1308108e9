/*
 * Gathers unrelated static helpers: building addresses and provider authorities, finding storage
 * folders, Base64 and AES, image decoding, the sync alarm and job, group chat receipt counting,
 * SQL script splitting and keep-alive lookup. The only shared state is the two public capture
 * folder fields and the compiled patterns. The alarm and the job use one id constant, so
 * scheduling and cancelling reach the same PendingIntent and job. Provider helpers go through the
 * ContentResolver with bound selection arguments, and host addresses are read from string
 * resources at call time, so nothing is cached here.
 */
package app.journalism.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import app.chat.message2.KeepAliveListener;
import app.chat.message2.KeepAliveTask;
import app.ui.adapter.GuruTrendingAdapter;

import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;
import com.jallenor.android.journalism.provider.TrendingProvider;
import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.androidlib.RediffApplication;
import com.nostra13.universalimageloader.cache.disc.DiskCache;

import j.b.JsonException;
import j.b.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the providers, screens, services and parsers.
 */
public class JournalUtils {

    private static final String TAG = "JournalUtils";

    /** Capture screen folders; CaptureActivity fills in the defaults when they are still null. */
    public static String documentDir;
    public static String downloadDir;

    /** Job id of the periodic sync job scheduled by JournalismApplication.scheduleSyncJob. */
    private static final int SYNC_JOB_ID = 1010;
    /** The sync alarm repeats at the period of the sync job, 15 minutes. */
    private static final long SYNC_ALARM_INTERVAL = 900000L;

    /**
     * Name of the string resource of the app's hosts setting that holds the address profile
     * pictures are served from (scheme, host and port, without a trailing slash).
     */
    private static final String PROFILE_IMAGE_HOST = "host_profile_images";

    /**
     * The alphabet letters, digits, '+' and '/', then at most two '=' at the very end; line breaks
     * and the URL-safe '-' and '_' do not match. "QUI=" matches, "QU=I" does not.
     */
    private static final Pattern BASE64_TEXT = Pattern.compile("[A-Za-z0-9+/]+={0,2}");
    private static final Pattern URL_SCHEME = Pattern.compile(
            "^([a-zA-Z][a-zA-Z0-9+.-]*://|(mailto|tel|sms|geo|javascript|about|data|file|content|intent|market):)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Used with lookingAt on the statement collected so far, so leading whitespace is allowed and
     * CREATE TEMP TRIGGER also counts.
     */
    private static final Pattern TRIGGER_START = Pattern.compile(
            "\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only when the collected text ends with the word END, with optional trailing
     * whitespace.
     */
    private static final Pattern TRIGGER_END = Pattern.compile("\\bEND\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Content-provider authority: the non-empty parts joined with dots, so (package, "", "story")
     * gives "package.story".
     */
    public static String joinDotted(String first, String second, String third) {
        // Null and empty parts are skipped, so no dot is doubled: (null, "a", "b") gives "a.b",
        // and three empty parts give "".
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{first, second, third}) {
            if (part != null && part.length() > 0) {
                if (builder.length() > 0) {
                    builder.append('.');
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * Gives exactly what joinDotted gives.
     */
    public static String buildAuthority(String first, String second, String third) {
        return joinDotted(first, second, third);
    }

    /**
     * Address of a user's profile picture in the given size ("100X100", "original"). The size
     * stands as it is in the address, so it can be swapped by text replacement. A blank id gives "".
     */
    public static String buildProfilePictureUrl(String id, String size) {
        // A whitespace-only id counts as blank, and the id is trimmed before it is encoded.
        if (id == null || id.trim().length() == 0) {
            return "";
        }
        // Uri.encode escapes the id, so "a b" is sent as "a%20b". When hostSetting gives "", the
        // result starts at "/image.php" with no host.
        return new StringBuilder(hostSetting(PROFILE_IMAGE_HOST)).append("/image.php?uid=")
                .append(Uri.encode(id.trim())).append("&type=profile&size=").append(size).toString();
    }

    /**
     * Reads one address from the app's hosts setting: the string resource of that name. Gives ""
     * while the application or the setting is not there.
     */
    private static String hostSetting(String name) {
        // Without the application helper, or before its context is set, no resource can be looked
        // up.
        Context context = RediffApplication.appHelper != null ? RediffApplication.appHelper.context : null;
        if (context == null) {
            return "";
        }
        // getIdentifier returns 0 when no string resource has that name, which is the case mapped
        // to "".
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }

    /**
     * The sign-in page address given by the server, with the client's source, platform, app
     * version and mail domain added as query parameters.
     */
    public static String buildAnalyticsUrl(String url, String source, String platform, String appVersion,
                                           String domain) {
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.indexOf('?') > -1 ? '&' : '?');
        builder.append("source=").append(Uri.encode(source));
        builder.append("&platform=").append(Uri.encode(platform));
        builder.append("&appversion=").append(Uri.encode(appVersion));
        builder.append("&domain=").append(Uri.encode(domain));
        return builder.toString();
    }

    /** A fragment not yet attached passes a null context: that counts as not connected. */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        // Both a missing service and a missing active network count as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Column name to column index for every column of the cursor.
     */
    public static HashMap<String, Integer> getColumnIndexMap(Cursor cursor) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        String[] names = cursor.getColumnNames();
        // With duplicate column names, as in a join with two "_id" columns, the later index
        // overwrites the earlier one.
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], i);
        }
        return map;
    }

    /**
     * Gives exactly what getColumnIndexMap gives.
     */
    public static HashMap<String, Integer> getColumnMap(Cursor cursor) {
        return getColumnIndexMap(cursor);
    }

    /**
     * Storage root of a kind: 1 is the cache, where cropped and trimmed working files go; any other
     * kind is the app's files folder (sent files, logs, captures). Both are on external storage
     * when it is there, else in internal storage.
     */
    public static String getStorageDir(Context context, int type) {
        // Kind 1 is the cache folder and every other value the files folder; when external storage
        // is unavailable the getter gives null, and the internal folder is used instead.
        File dir;
        if (type == 1) {
            dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = context.getCacheDir();
            }
        } else {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        // The root is created on first use, so callers get a path that exists.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The folder of that name under the storage root of the kind, created when missing.
     */
    public static String createFolderPath(Context context, int type, String folder) {
        // The folder may be a nested path such as "a/b"; mkdirs creates every missing level.
        File dir = new File(getStorageDir(context, type), folder);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Gives exactly what createFolderPath gives.
     */
    public static String getStorageDir(Context context, int type, String folder) {
        return createFolderPath(context, type, folder);
    }

    /** Root of the capture screen's folders; the folders below are its direct children. */
    public static String getBaseDir(Context context) {
        // Kind 3 falls in the "any other kind" branch, so this is the files folder.
        return getStorageDir(context, 3);
    }

    public static String getImagesDir(Context context) {
        // These three paths end in '/' so a file name can be appended directly; only the base
        // folder is created here, not the sub-folder itself.
        return getBaseDir(context) + "/.Images/";
    }

    public static String getVideosDir(Context context) {
        return getBaseDir(context) + "/.Videos/";
    }

    public static String getTempVideoDir(Context context) {
        return getBaseDir(context) + "/.Temp Videos/";
    }

    /** Base64 text on one line, without line breaks. */
    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the text free of line breaks, so it fits in one form field or header.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String text) {
        // DEFAULT accepts line breaks in the input; text that is not valid Base64 throws
        // IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * True for Base64 text. Spaces count as '+', since a '+' sent in a form or URL comes back as a
     * space.
     */
    public static boolean isBase64(String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        // Example: "a b=" becomes "a+b=", which has length 4 and matches, so it counts as Base64;
        // "QUI" has length 3 and does not.
        String candidate = text.replace(' ', '+');
        return candidate.length() % 4 == 0 && BASE64_TEXT.matcher(candidate).matches();
    }

    /**
     * A 256-bit AES key derived from the pass phrase (its SHA-256 digest).
     */
    public static byte[] generateAesKey(String passPhrase) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so any pass phrase yields a 256-bit key; the text is
        // hashed as UTF-8.
        return MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encrypts with the raw key bytes and the "AES" cipher, as the guru chat sender does, so
     * decryptAes with the same key reverses it.
     */
    public static byte[] encryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        // "AES" alone leaves mode and padding to the provider's default, so encryption and
        // decryption must use the same transformation string to reverse each other.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Reverses encryptAes. An empty or wrongly sized key throws, and callers then show the text as
     * received.
     */
    public static byte[] decryptAes(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Decodes the image sampled down by powers of two until neither side is above maxSize.
     */
    public static Bitmap decodeScaledBitmap(byte[] data, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int largest = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Example: 4000x3000 with maxSize 1000 tries 1 (4000), then 2 (2000), then 4 (1000, not
        // above), so it decodes at about 1000x750. For data that cannot be decoded the size is -1,
        // the loop never runs and the second decode returns null.
        while (largest / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** The image loader's cached file for the address, or null when it is not cached. */
    public static File getCachedFile(String url, DiskCache diskCache) {
        File file = diskCache.get(url);
        // The disk cache can hand back a File whose file is gone, so existence is checked before
        // it is returned.
        return file != null && file.exists() ? file : null;
    }

    public static void deleteCachedFile(String url, DiskCache diskCache) {
        diskCache.remove(url);
    }

    /**
     * Trims the address, encodes its spaces and gives an address without a scheme "http://".
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String normalized = url.trim().replace(" ", "%20");
        if (normalized.length() == 0 || URL_SCHEME.matcher(normalized).find()) {
            return normalized;
        }
        if (normalized.startsWith("//")) {
            return "http:" + normalized;
        }
        return "http://" + normalized;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives "" rather than an exception.
            Log.e(TAG, "version name: " + e.getMessage());
            return "";
        }
    }

    /**
     * Replaces the Typeface static field of that name (DEFAULT, SERIF...) with the font from the
     * assets. A missing font or field is logged and leaves the system font.
     */
    public static void overrideTypefaceField(Context context, String fieldName, String fontAsset) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
            // getDeclaredField finds the field by name at run time, and setAccessible allows the
            // write through reflection.
            Field field = Typeface.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            // Only code that reads the field afterwards sees the new font; Typeface objects
            // already taken from it stay as they were.
            field.set(null, typeface);
        } catch (Exception e) {
            Log.e(TAG, "font override " + fieldName + ": " + e);
        }
    }

    /**
     * Repeats the "syncAction" broadcast to AlarmSyncBroadcastReceiver every 15 minutes; setting it
     * again replaces the earlier alarm.
     */
    public static void scheduleSyncAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so clock changes do not move the alarm. The
        // first run comes one interval from now, and the inexact repeat lets the system batch it
        // with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + SYNC_ALARM_INTERVAL, SYNC_ALARM_INTERVAL, syncAlarmIntent(context));
    }

    public static void cancelSyncAlarm(Context context) {
        // The PendingIntent must match the scheduled one (same receiver, action and request code),
        // which is why both paths build it in syncAlarmIntent.
        PendingIntent pendingIntent = syncAlarmIntent(context);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // Cancelling the PendingIntent itself as well means a later getBroadcast creates a fresh
        // one.
        pendingIntent.cancel();
    }

    private static PendingIntent syncAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmSyncBroadcastReceiver.class);
        intent.setAction("syncAction");
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, and newer Android versions
        // require a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, SYNC_JOB_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancels the periodic SyncJobService job. */
    public static void cancelSyncJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // Uses the same constant as the alarm's request code; job ids and PendingIntent
            // request codes are separate spaces.
            scheduler.cancel(SYNC_JOB_ID);
        }
    }

    /**
     * Records a group chat_read / chat_received push (message.conversation.conv: cid, msgId, prcId,
     * dispName, timestamp, type) as the sender's row in the group message status table. True once
     * every member but one has that status for the message; an unknown member count counts as 3.
     */
    public static boolean processGroupChatReceipt(Context context, JsonObject json) {
        try {
            JsonObject conv = json.getJsonObject("conversation").getJsonObject("conv");
            String cid = conv.getString("cid");
            String msgId = conv.getString("msgId");
            // prcId, dispName, timestamp and type are optional reads with fallbacks; a missing
            // timestamp becomes the current time in seconds.
            String prcId = conv.optString("prcId");
            long time = conv.optLong("timestamp", System.currentTimeMillis() / 1000);
            // The type is read from conv, else from the top level; any value other than
            // "chat_read" counts as a received receipt.
            boolean read = "chat_read".equals(conv.optString("type", json.optString("type")));
            ContentResolver resolver = context.getContentResolver();

            // A status row is keyed by cid, msgId and prcId, so each member has at most one row
            // per message.
            Cursor c = resolver.query(GroupChatMessageStatusProvider.contentUri, new String[]{"cid"},
                    "cid=? AND msgId=? AND prcId=?", new String[]{cid, msgId, prcId}, null);
            // A null cursor skips the write, but the counting below still runs.
            if (c != null) {
                ContentValues values = new ContentValues();
                if (!c.moveToFirst()) {
                    values.put("cid", cid);
                    values.put("msgId", msgId);
                    values.put("prcId", prcId);
                    values.put("dispName", conv.optString("dispName"));
                    // A new row always gets the received status, and the read status as well when
                    // this is a read receipt, since a read message has also been received.
                    if (read) {
                        values.put("read_time", time);
                        values.put("read_status", "Y");
                    }
                    values.put("received_time", time);
                    values.put("received_status", "Y");
                    resolver.insert(GroupChatMessageStatusProvider.contentUri, values);
                } else {
                    // An existing row gets only the status of this receipt, so a later read never
                    // clears the earlier received time.
                    if (read) {
                        values.put("read_time", time);
                        values.put("read_status", "Y");
                    } else {
                        values.put("received_time", time);
                        values.put("received_status", "Y");
                    }
                    resolver.update(GroupChatMessageStatusProvider.contentUri, values,
                            "cid=? AND msgId=? AND prcId=?", new String[]{cid, msgId, prcId});
                }
                c.close();
            }

            int totalGroupUser = 0;
            Cursor totalUserCursor = resolver.query(ConversationListProvider.contentUri, new String[]{"total_user"},
                    "cid=?", new String[]{cid}, null);
            if (totalUserCursor != null) {
                if (totalUserCursor.moveToFirst()) {
                    totalGroupUser = totalUserCursor.getInt(0);
                }
                totalUserCursor.close();
            }
            // A missing conversation or a stored 0 members falls back to 3, so then two matching
            // rows are enough.
            if (totalGroupUser == 0) {
                totalGroupUser = 3;
            }

            // The column name in the selection is one of two fixed literals, while the values are
            // bound.
            String status = read ? "read_status" : "received_status";
            Cursor statusCursor = resolver.query(GroupChatMessageStatusProvider.contentUri, new String[]{"prcId"},
                    "cid=? AND msgId=? AND " + status + "=?", new String[]{cid, msgId, "Y"}, null);
            int doneUsers = 0;
            if (statusCursor != null) {
                doneUsers = statusCursor.getCount();
                statusCursor.close();
            }
            // Example: total_user 5 needs 4 rows with the status "Y" before this returns true.
            return doneUsers >= totalGroupUser - 1;
        } catch (JsonException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the whole trending table with the rows, in their order.
     */
    public static void replaceTrendingItems(Context context, ArrayList<ContentValues> rows) {
        ContentResolver resolver = context.getContentResolver();
        // The table is emptied first, so an empty list leaves it empty.
        resolver.delete(TrendingProvider.CONTENT_URI, null, null);
        resolver.bulkInsert(TrendingProvider.CONTENT_URI, rows.toArray(new ContentValues[0]));
    }

    /**
     * Splits an SQL script into its statements at the semicolons outside quotes, comments and
     * trigger bodies (CREATE TRIGGER ... BEGIN ...; END). Comments are dropped, as are empty
     * statements.
     */
    public static List<String> splitSqlStatements(InputStream in) throws IOException {
        // Reads the whole script into memory as UTF-8; the stream is not closed here, so the
        // caller keeps ownership of it.
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }

        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        // Holds the opening quote character while inside a quoted run, and 0 outside one.
        char quote = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            char next = i + 1 < length ? text.charAt(i + 1) : 0;
            if (quote != 0) {
                current.append(c);
                // A doubled quote such as 'it''s' closes at the second quote and reopens at the
                // third, so the text is copied unchanged and its semicolons are not split on.
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
                current.append(c);
            } else if (c == '-' && next == '-') {
                // The loop stops on the '\n' and the for loop's i++ moves past it; the '\n'
                // appended below keeps the line break between tokens.
                while (i < length && text.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
            } else if (c == '/' && next == '*') {
                int end = text.indexOf("*/", i + 2);
                // i lands on the closing '/', so the for loop's i++ moves past it; an unclosed
                // comment drops the rest of the script. The space keeps the tokens on either side
                // from joining.
                i = end < 0 ? length : end + 1;
                current.append(' ');
            } else if (c == ';' && !(TRIGGER_START.matcher(current).lookingAt()
                    && !TRIGGER_END.matcher(current).find())) {
                // Statements are stored without their closing semicolon.
                String statement = current.toString().trim();
                if (statement.length() > 0) {
                    statements.add(statement);
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // A last statement with no closing ';' is kept as well.
        String last = current.toString().trim();
        if (last.length() > 0) {
            statements.add(last);
        }
        return statements;
    }

    /** Throws NullPointerException for a view that is not bound yet. */
    public static <T> T requireNonNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Hands the listener the conversation's stored keep-alive value, or fetches it with
     * KeepAliveTask (which stores it, retries, and gives "" once every attempt failed).
     */
    public static void checkKeepAlive(Context context, String cid, KeepAliveListener listener) {
        String keepAlive = null;
        Cursor cursor = context.getContentResolver().query(ConversationListProvider.contentUri,
                new String[]{"keep_alive"}, "cid=?", new String[]{cid}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                keepAlive = cursor.getString(0);
            }
            cursor.close();
        }
        // A stored empty string counts as missing and leads to a fetch.
        if (keepAlive != null && keepAlive.length() > 0) {
            // With a stored value the listener is called at once, on the caller's thread.
            listener.onResult(keepAlive);
        } else {
            // The thread pool executor lets the fetch run next to other AsyncTasks instead of
            // waiting in the default serial queue.
            new KeepAliveTask(context, listener, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cid);
        }
    }

    /**
     * Shortened count ("1.5k") of a number given as text; text that is not a number is returned
     * as it is.
     */
    public static String formatCount(String count) {
        try {
            // The text is trimmed first, so " 42 " is read as 42. Text that is not a number, or
            // too large for a long, ends in NumberFormatException and is returned unchanged.
            return GuruTrendingAdapter.formatCount(Long.parseLong(count.trim()));
        } catch (NumberFormatException e) {
            return count;
        }
    }
}
