/*
 * Static helpers for the chat screens. They build message preview text, resolve content and file
 * URIs to local paths and MIME types, and read and update rows in the message, conversation and
 * address-book providers. They also show dialogs and profile popups, load images through Glide,
 * and append to a size-capped log file. Message rows use "Y"/"N" text flags, and the two receipt
 * helpers bulk-update every own message older than a reference message. Three nested AsyncTasks
 * call a bound service through openSession with a sync-type ordinal and a Bundle. Their results
 * reach the UI through a Handler or by opening a conversation, and MemberCountTask clears the
 * shared memberCountTask field when it finishes.
 */
package app.chat.message2;

import app.chat.message.ChatMessage;
import app.chat.message.ChatMessageKey;
import app.chat.message.Contact;
import app.chat.message.Conversation;
import app.chat.message.UserInfo;
import app.journalism.parser.MessageListParser;
import app.chat.ui.ProfileDetailFragment;
import app.chat.ui.QuickActionDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AppUtils;
import app.call.PrefsHelper;
import app.journalism.util.JournalUtils;
import app.newscenter.service.NewsCenterBinder;
import app.sync.SyncAdapter;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.model.Message;
import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

public class ChatUtils {
    /**
     * Shared slot for a running MemberCountTask. Only that task's onPostExecute writes it here,
     * resetting it to null; nothing in this class assigns a task to it.
     */
    public static MemberCountTask memberCountTask = null;

    /*
    * info = 8
    * image = 4
    * video = 5
    * audio = 6
    * attachment = 3
    * all other = 3 (as all other means files)
    * */

    public enum LogLevel {
        /**
         * Levels consumed by logByLevel. DEBUG entries are dropped there, and every other level
         * maps to the matching android.util.Log method.
         */
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Returns "" for a null message and the raw text for non-attachments. When attachment is 1, it
     * picks a prefix by substring match on attachmentType, in this order: image, video, audio,
     * application or text/plain, info, text/x-vcard. Most branches append the message text after
     * the prefix when it is non-blank and fall back to a fixed label otherwise. attachmentType
     * must be non-null when attachment is 1, because contains is called on it directly.
     */
    public static String getMessagePreview(ChatMessage chatMessage) {
        String msg = "";
        if (chatMessage == null) {
            return msg;
        }

        String messageText = chatMessage.messageText;
        msg = messageText;

        if (chatMessage.attachment == 1) {
            String attachmentType = chatMessage.attachmentType;
            if (attachmentType.contains("image")) {
                // Blank text counts as absent, so a caption of "   " falls back to the fixed image
                // label instead of showing a prefix followed by spaces.
                if (messageText != null && !"".equalsIgnoreCase(String.valueOf(messageText).trim()))
                    msg = AppUtils.concatPair("\uD83D\uDCF7 ", messageText);
                else
                    msg = "\uD83D\uDCF7 image";
            } else if (attachmentType.contains("video")) {
                if (messageText != null && !"".equalsIgnoreCase(messageText.trim())) {
                    msg = AppUtils.concatPair("\uD83D\uDCF9 ", messageText);
                } else {
                    msg = "\uD83D\uDCF9 video";
                }
            } else if (attachmentType.contains("audio")) {
                // Audio previews ignore the message text entirely and always show the same label.
                msg = "\u266A audio";
            } else if(attachmentType.contains("application")||attachmentType.contains("text/plain")){
                if (messageText != null && !"".equalsIgnoreCase(messageText.trim())) {
                    msg = AppUtils.concatPair("\uD83D\uDCCE ", messageText);
                } else {
                    msg = "\uD83D\uDCCE attachment file";
                }
            }else if (attachmentType.contains("info")) {
                // Info messages show their text as-is; String.valueOf turns a null text into the
                // literal "null".
                msg = String.valueOf(messageText);
            } else if(attachmentType.contains("text/x-vcard")){
                if (messageText != null && !"".equalsIgnoreCase(messageText.trim())) {
                    msg = AppUtils.concatPair("\uD83D\uDC64 contact. ", messageText);
                } else {
                    msg = "\uD83D\uDC64 contact.";
                }
            }else {
                // Any type not matched above keeps the raw text, which may be null.
                msg = messageText;
            }

            // This check runs after the whole branch chain, so it overrides whatever the video
            // branch built. For example, type "video/3gp" with text "audio3gp" ends as the audio
            // label. getMessagesToSendInfo applies the same rule when it maps type 5 to 6.
            if (attachmentType.contains("video") && "audio3gp".equals(messageText)) {
                msg = "\u266A audio";
            }
        }
        return msg;
    }

    public static String getMimeType(Context context, Uri uri) {
        String contentType = "";
        if (context == null) {
            context = (FragmentActivity) context;
        }

        if (context != null) {
            contentType = context.getContentResolver().getType(uri);
            String path = String.valueOf(uri);
            // Only file URIs get the extension fallback; a content URI that the provider cannot
            // type goes straight to the generic type below.
            if (path.contains("file://") && contentType == null) {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(path);
                if (fileExtension != null) {
                    contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                }
            }
        }
        if (contentType == null || "".equalsIgnoreCase(contentType.trim())) {
            contentType = "application/*";    //generic file type
        }
        return contentType;
    }

    /**
     * Maps a URI to a filesystem path, or returns null when no rule applies. Non-document URIs are
     * resolved by scheme. Document URIs (API 19+) are dispatched on their authority: the app's
     * documents provider, external storage, downloads, or the media store. resolveFilePath and
     * correctImageOrientation depend on it, and resolveFilePath copies the content itself when
     * this returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String dataPath = null;
        // DocumentsContract.isDocumentUri exists only from API 19, so older devices always take
        // the plain scheme-based branch.
        boolean isDocumentUri = Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri);
        if (!isDocumentUri) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this one photos provider authority, the last path segment is returned as the
                // path without any query.
                if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                    dataPath = uri.getLastPathSegment();
                } else {
                    // Other content URIs are resolved through their _data column; a provider
                    // without that column yields null.
                    dataPath = queryDataColumn(context, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                dataPath = uri.getPath();
            }
            // Schemes other than content and file, such as http, return null from this branch.
            return dataPath;
        }
        // For this documents authority the document id itself is the path, returned unchanged.
        if ("com.example.entmail.and.documents".equals(uri.getAuthority())) {
            dataPath = DocumentsContract.getDocumentId(uri);
            return dataPath;
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // Document ids here have the form "volume:relative/path". For example,
            // "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg". Any
            // other volume name falls through to return null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            if ("content".equalsIgnoreCase(type) || "primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            return dataPath;
        }
        if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
            String downloadId = DocumentsContract.getDocumentId(uri);
            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(downloadId));
            String fileName = null;
            String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor2 = null;
            try {
                // Queries the document URI itself with a null projection to read its display name.
                // A missing DISPLAY_NAME column makes getColumnIndexOrThrow throw, which is caught
                // and logged and leaves fileName null.
                cursor2 = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor2 != null && cursor2.moveToFirst()) {
                    fileName = cursor2.getString(cursor2.getColumnIndexOrThrow(projection[0]));
                }
            } catch (Exception e) {
                logByLevel(LogLevel.ERROR, TAG, e.getLocalizedMessage());
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
            if (fileName != null) {
                // With a display name found, the path is built as the public Download folder plus
                // that name, without checking that such a file exists there.
                String filePath = Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator + fileName;
                return filePath;
            }
            // Without a display name it falls back to the _data column of the document URI.
            dataPath = queryDataColumn(context, uri, null, null);
            return dataPath;
        }
        if ("com.example.entmail.and.documents".equals(uri.getAuthority())) {
            return DocumentsContract.getDocumentId(uri).split(":")[0];
        } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            Log.d(TAG, "tag_extra : isMedia");

            // Media document ids look like "image:42". The prefix picks the images, video or audio
            // table, and the number is matched against _ID. An unknown prefix leaves contentUri
            // null, and the resulting failure is caught inside queryDataColumn, which returns
            // null.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            String type = split[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            dataPath = queryDataColumn(context, contentUri, MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            return dataPath;
        }
        return dataPath;
    }

    /**
     * Reports true when the build tags contain "test-keys" or when either of two su-related files
     * exists. The Context argument is not read.
     */
    public static Boolean isRooted(Context c) {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        String path1 = "/system/app/Superuser.apk";
        String path2 = "/system/xbin/su";
        Boolean retValue = false;
        File file1 = new File(path1);
        File file2 = new File(path2);
        if (file1.exists() || file2.exists()) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Scans the running services reported by ActivityManager, comparing fully qualified class
     * names exactly. Since API 26, getRunningServices reports only the caller's own services, so
     * this can find only services of this app there.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the members of conversation cid keyed by profileId, excluding the current user. The
     * current user is the stored "email" preference, or "DefaultUser" when it is unset. A later
     * row with the same profileId replaces an earlier one. The query's dispname ordering is not
     * kept, because WeakHashMap has no order. Entries may also vanish once their key strings are
     * no longer strongly referenced elsewhere.
     */
    public static WeakHashMap<String, Conversation> loadConversationUsers(Context c, String cid) {
        WeakHashMap<String, Conversation> conversationMembers = new WeakHashMap<String, Conversation>();
        if (c != null) {
            ContentResolver resolver = c.getContentResolver();
            Cursor cursor = resolver.query(
                    ConversationUserListProvider.contentUri, null, "cid=? AND profileid!=?",
                    new String[]{cid, RediffApplication.appHelper.getString("email", "DefaultUser")},
                    "dispname ASC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        Conversation user = new Conversation(cursor);
                        conversationMembers.put(user.profileId, user);
                    }
                    // The cursor is closed on the normal path here and on the exception path
                    // below, so a row that fails to parse still releases it; members read before
                    // the failure stay in the map.
                    cursor.close();
                } catch (Exception e) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        return conversationMembers;
    }

    /**
     * Shows a cancelable dialog whose "Settings" button opens the system app-details screen for
     * the fixed package name. "Cancel" gets a plain dismiss, because showDialog substitutes a
     * listener for the null one.
     */
    public static void showSettingsDialog(final Context context, String message) {
        ChatUtils.showDialog(context, message, true, "Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:com.example.android.enterprisechat"));
                        context.startActivity(intent);
                    }
                }, "Cancel",
                null);
    }

    /**
     * Loads the conversation row for cid, copies its id, name, admin and write levels, type and
     * optional refid into extras, starts ChatActivity and finishes the caller. When no row exists,
     * nothing happens. context must be an Activity because of the cast before finish().
     */
    public static void openConversation(Context context, String cid) {
        Intent chatIntent = new Intent(context, ChatActivity.class);
        Bundle extras = new Bundle();
        Cursor convCursor = context.getContentResolver().query(ConversationListProvider.contentUri, null, "cid=?", new String[]{cid}, null);
        Conversation conv = null;
        if (convCursor != null && convCursor.moveToNext()) {
            conv = new Conversation(convCursor);
            convCursor.close();
        }
        if (conv != null) {
            extras.putString("cid", conv.cid);
            extras.putString("convname", conv.name);
            extras.putInt("admin", conv.adminLevel);
            extras.putInt("write", conv.writeLevel);
            extras.putInt("CONV_TYPE", conv.type);
            // refid is added only when non-empty, so the receiver sees either no "refid" extra or
            // a real value.
            if (conv.refId != null && !conv.refId.isEmpty()) {
                extras.putString("refid", conv.refId);
            }
            chatIntent.putExtras(extras);
            context.startActivity(chatIntent);
            ((Activity) context).finish();
        }

    }

    /**
     * Creates an empty uniquely named file in the public Pictures directory. createTempFile
     * appends random digits between the "JPEG_<timestamp>_" prefix and ".jpg", so two calls within
     * the same second still get different files. mkdir creates only the last directory level.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = AppUtils.concatTriple("JPEG_", timeStamp, "_");

        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.isDirectory()) {
            storageDir.mkdir();
        }
        File image = File.createTempFile(imageFileName, ".jpg",   /* suffix */ storageDir    /* directory */);
        return image;
    }

    /**
     * Returns false for a null or empty pattern or text. It uses find(), so a match anywhere in
     * txt counts, not only a whole-string match. The pattern is compiled again on every call.
     */
    public static boolean matchesRegex(String strPattern, String txt) {
        if (strPattern == null || strPattern.isEmpty() || txt == null || txt.isEmpty()) {
            return false;
        }
        Pattern pattern = Pattern.compile(strPattern);
        Matcher matcher = pattern.matcher(txt);
        return matcher.find();
    }

    /**
     * Upload is enabled only when the stored "rbolchatupload" value is exactly 1; a missing value
     * defaults to 0 and disables it.
     */
    public static boolean isChatUploadEnabled() {
        return RediffApplication.appHelper.getInt("rbolchatupload", 0) == 1;
    }

    /**
     * Returns 1 when the permission is granted. When it is not granted, it returns 0 if the system
     * wants a rationale shown and -1 otherwise, which covers both a first request and a permanent
     * denial. context must be an Activity for the rationale check.
     */
    public static int checkPermissionState(Context context, String permission) {
        int UNAVAILABLE = -1;
        int DENIED = 0;
        int AVAILABLE = 1;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                return DENIED;
            } else {
                return UNAVAILABLE;
            }
        } else {
            return AVAILABLE;
        }
    }

    public static String linkifyEmails(Context context, String inputString) {
        //linkify email
        StringBuffer outputBuffer = new StringBuffer("");
        String[] strArray = inputString.split(" ");
        for (int i = 0; i < strArray.length; ++i) {
            String token = strArray[i];
            String strPattern = "@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+";
            if (matchesRegex(strPattern, token)) {
                outputBuffer.append("@").append(JournalismApplication.getContactName(context, token.substring(1)));
            } else {
                outputBuffer.append(token);
            }
            outputBuffer.append(" ");
        }
        return String.valueOf(outputBuffer).trim();
    }

    /**
     * @return if its Oppo device
     */

    public static boolean isOppoDevice() {
        // Case-insensitive substring test on Build.MANUFACTURER; any manufacturer string
        // containing the token counts.
        if ((Build.MANUFACTURER.toLowerCase().contains("oppo"))) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the _data column of the first row matching the optional selection. A null URI, a
     * missing column or any query failure is logged and yields null. The cursor is always closed
     * in finally.
     */
    public static String queryDataColumn(Context context, Uri photoUri, String selection,
                                          String[] selectionArg) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String filePath = null;
        Log.d("u", String.valueOf(context));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, proj, selection, selectionArg, null);
            if (cursor != null && cursor.moveToFirst())
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } catch (Exception e) {
            logByLevel(LogLevel.ERROR, "u", "came in catch of data column path " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * The returned listener resolves a selected profile to a conversation through its refId. When
     * a conversation exists, it opens it through openConversation, so context must be an Activity.
     * Otherwise it asks whether to start a new one-to-one conversation with the profile's
     * profileId. Any exception during lookup is logged instead of propagating to the UI.
     */
    public static ProfileDetailFragment.ProfileSelectionListener createReplyListener(Context context) {
        ProfileDetailFragment.ProfileSelectionListener listener = new ProfileDetailFragment.ProfileSelectionListener() {
            @Override
            public void onProfileSelected(final Conversation conversation) {
                if (conversation != null) {

                    String refId = conversation.refId;
                    String cid = null;
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        Cursor cursor = resolver.query(ConversationListProvider.contentUri, null, "refid=?", new String[]{refId}, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    // The loop overwrites cid on every row, so with several
                                    // conversations sharing a refid, the last row returned is
                                    // opened.
                                    cid = cursor.getString(cursor.getColumnIndex("cid"));
                                }
                            }
                            cursor.close();
                        }
                        if (cid != null) {
                            //open existing conversation
                            ChatUtils.openConversation(context, cid);
                        } else {
                            //start new 1-1 conv
                            DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String email = conversation.profileId;
                                    if (email != null) {
                                        // The new conversation is created asynchronously by
                                        // AddConversationTask, which opens it once the server
                                        // replies.
                                        ChatUtils.startOneToOneConversation(context, email, true);
                                    }
                                }
                            };
                            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };
                            String msg = "Would you like to start new conversation with " + conversation.displayName;
                            ChatUtils.showDialog(context, msg, false, "Yes", onOk, "Cancel", onCancel);
                        }
                    } catch (Exception e) {
                        AppUtils.logErrorToSinkVoid(e, new StringBuilder("onProfileDialogMessageActionClick: "), ChatUtils.LogLevel.ERROR, ChatUtils.TAG);
                    }
                }
            }

        };
        return listener;
    }

    /**
     * Finds the reference message and collects the ids of this user's sent messages in the same
     * conversation that are older and still undelivered and unread. It marks them all delivered in
     * one update and returns the ids newest first. Returns null when the reference message is
     * missing, when nothing matches, or on any error. For example, with own messages at times 100,
     * 200 and 300 and msgId at 300, the ids for 200 and 100 are returned; the reference row itself
     * is not changed.
     */
    public static String[] markOlderMessagesDelivered(Context context, String cid, String msgId) {
        Cursor msgCursor = null;
        Cursor olderMsgCursor = null;
        String[] strArray = null;
        try {
            ContentResolver cr = context.getContentResolver();
            msgCursor = cr.query(ChatMessageProvider.contentUri, null, "convid=? AND messageid=?", new String[]{cid, msgId}, "time DESC LIMIT 1");
            ChatMessage msg = null;
            if (msgCursor != null && msgCursor.moveToNext()) {
                msg = new ChatMessage(msgCursor);
                msgCursor.close();
            }
            if (msg != null) {
                //fetch older undelivered messages sent before the current msg ts
                ContentResolver memberCR = context.getContentResolver();
                // Only rows with self="Y" and send_status="Y" qualify, so incoming messages and
                // messages not yet sent are never marked here.
                olderMsgCursor = memberCR.query(ChatMessageProvider.contentUri, null, "convid=? AND self=? AND send_status=? AND received_status=? AND read_status=? AND time<" + msg.time, new String[]{cid, "Y", "Y", "N", "N"}, "time DESC ");
                if (olderMsgCursor != null && olderMsgCursor.getCount() > 0) {
                    writeLog(context, "u", "marking older msg as delivered count - " + olderMsgCursor.getCount());
                    int cnt = 0;
                    strArray = new String[olderMsgCursor.getCount()];
                    while (olderMsgCursor.moveToNext()) {
                        // The counter guard keeps writes inside the array sized from getCount(),
                        // even if the cursor were to yield more rows.
                        if (cnt < olderMsgCursor.getCount()) {
                            String msgid = olderMsgCursor.getString(olderMsgCursor.getColumnIndex("messageid"));
                            strArray[cnt] = msgid;
                            ++cnt;
                        }
                    }
                    olderMsgCursor.close();
                }
                if (strArray != null && strArray.length > 0) {
                    writeLog(context, "u", "marking older msg as delivered with msgId - " + strArray.toString());
                    //mark older as delivered...
                    //batch update
                    ContentValues values = new ContentValues();
                    values.put("received_status", "Y");
                    // One placeholder is generated per id, and the ids are bound as arguments; the
                    // IN list length must equal strArray.length.
                    context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid IN (" + ChatMessage.makePlaceholders(strArray.length) + ")", strArray);
                }
            }
        } catch (Exception e) {
            logByLevel(LogLevel.ERROR, "u", "marking older msg as delivered error - " + e.getLocalizedMessage());
            writeLog(context, "u", "marking older msg as delivered error - " + e.getLocalizedMessage());
            // Any failure returns null, even if the batch update already ran, so callers cannot
            // tell a failed run from one that found nothing.
            return null;
        } finally {
            if (msgCursor != null && !msgCursor.isClosed()) {
                msgCursor.close();
            }
            if (olderMsgCursor != null && !olderMsgCursor.isClosed()) {
                olderMsgCursor.close();
            }
        }
        return strArray;
    }

    /**
     * Resolves a local file path for the uri, copying the content when no path is available.
     */
    public static String resolveFilePath(Context context, Uri data) {
        String filePath = getFilePathFromUri(context, data);
        Log.i(TAG, "image path retrived " + filePath);
        if (filePath == null) {
            //try copying to internal memory and return the path of the copy
            DocumentFile df = DocumentFile.fromSingleUri(context, data);
            String downloadDestPath = JournalUtils.createFolderPath(context, 3, "sent");
            File f = null;
            // baseFileName drops any directory part of the display name. For example, "a/b.jpg" is
            // saved as "b.jpg" inside the destination folder, and "." or ".." become blank.
            String displayName = df != null ? baseFileName(df.getName()) : null;
            // A blank name falls back to "bol_" plus the URI's last path segment, e.g. "bol_1234";
            // a null segment becomes "bol_null" through String.valueOf.
            if (displayName != null && !"".equalsIgnoreCase(displayName.trim())) {
                f = new File(downloadDestPath, displayName);
            } else {
                f = new File(downloadDestPath, AppUtils.newBuilderWith("bol_").append(baseFileName(String.valueOf(data.getLastPathSegment()))).toString());
            }
            InputStream in = null;
            try {
                try {
                    in = context.getContentResolver().openInputStream(data);
                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e, new StringBuilder("getExtendedFilePath"), LogLevel.ERROR, TAG);
                }

                int size = 0;
                OutputStream output = null;
                try {
                    output = new FileOutputStream(f);
                } catch (Exception e) {
                    logByLevel(LogLevel.ERROR, TAG, "getExtendedFilePath" + e.getLocalizedMessage());
                }
                try {
                    // Copies in 4096-byte chunks until read returns -1. Every failure here is
                    // caught and logged, so the path of f is returned below whether or not the
                    // copy completed.
                    byte[] buffer = new byte[4096];
                    // or other buffer size
                    while ((size = in.read(buffer)) != -1) {
                        output.write(buffer, 0, size);
                    }
                    output.flush();
                } catch (Exception e) {
                    logByLevel(LogLevel.ERROR, TAG, "getExtendedFilePath" + e.getLocalizedMessage());
                } finally {
                    try {
                        output.close();
                    } catch (Exception e) {
                        logByLevel(LogLevel.ERROR, TAG, "getExtendedFilePath" + e.getLocalizedMessage());
                    }
                }
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e, new StringBuilder("getExtendedFilePath"), LogLevel.ERROR, TAG);
                }
            }

            // From here on the copy's path stands in for the unresolvable URI, and the http branch
            // below can still replace it.
            filePath = f.getAbsolutePath();
            Log.d(TAG, AppUtils.newBuilderWith("mime = ").append(getMimeType(context, data)).toString());
        }
        if (filePath == null) {
            return null;
        }
        String str_file_path = filePath;

        // The test is a plain substring match on "http" anywhere in the path, not a scheme check.
        if (filePath.contains("http")) {
            InputStream content = null;
            try {
                content = context.getContentResolver().openInputStream(data);
                // The last segment of the URI's path becomes the file name, reduced by
                // baseFileName like the copy above.
                String urlString = new URI(str_file_path).getPath();
                String joinArray[] = urlString.split("/");
                String fileName = baseFileName(joinArray[joinArray.length - 1]);

                BufferedInputStream inbs = new BufferedInputStream(content);
                // The whole content is read byte by byte into memory, starting from a 50-byte
                // buffer that grows as needed, before anything is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = inbs.read()) != -1) {
                    baf.append((byte) current);
                }

                // mkdirs creates the media directory and any missing parents before the file is
                // opened.
                if (!ChatMessageProvider.mediaDir.isDirectory()) {
                    ChatMessageProvider.mediaDir.mkdirs();
                }

                File file = new File(ChatMessageProvider.mediaDir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(baf.toByteArray());
                fos.close();

                // On success the returned path points into the media directory. On any failure the
                // earlier path is returned unchanged.
                str_file_path = ChatMessageProvider.mediaDir + "/" + fileName;
            } catch (FileNotFoundException e) {
                logByLevel(LogLevel.ERROR, TAG, AppUtils.newBuilderWith("getFilePath ").append(e.getLocalizedMessage()).toString());
            } catch (URISyntaxException e) {
                logByLevel(LogLevel.ERROR, TAG, AppUtils.newBuilderWith("getFilePath ").append(e.getLocalizedMessage()).toString());
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, new StringBuilder("getFilePath "), LogLevel.ERROR, TAG);
            }
        }
        return str_file_path;
    }

    /**
     * Reduces a name to its last path element using File.getName. For example, "docs/report.pdf"
     * gives "report.pdf". "." and ".." become "" so callers treat them as blank, and null is
     * passed through.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    /**
     * Download is enabled only when the stored "rbolchatdownload" value is exactly 1; a missing
     * value defaults to 0.
     */
    public static boolean isChatDownloadEnabled() {
        return RediffApplication.appHelper.getInt("rbolchatdownload", 0) == 1;
    }

    /**
     * True only when the private preferences file holds a non-empty "main_categories" string set;
     * a missing set counts as no categories.
     */
    public static boolean hasCategories(Context c) {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(c);
        SharedPreferences mainpref = prefsHelper.context.getSharedPreferences("jitsiPref", Context.MODE_PRIVATE);
        Set<String> availableCats = mainpref.getStringSet("main_categories", null);
        if (availableCats != null && !availableCats.isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean hasPermission(Context c, String type) {
        int permissionCheck = ContextCompat.checkSelfPermission(c,
                type);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Log tag shared by the helpers and nested tasks in this class.
     */
    private static final String TAG = "a.k.a.a.s.u";

    /**
     * Appends a "timestamp tag message" line to logs.txt in the app's Logs folder, creating the
     * file when absent. Errors are logged instead of thrown, so callers such as the receipt
     * helpers never fail because of logging.
     */
    public static void writeLog(Context context, String tag, String message) {
        String timestamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        String folderPath = JournalUtils.createFolderPath(context, 3, "Logs");
        File logFile = new File(folderPath, "logs.txt");
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // 1024 * 1024 * 5 is 5,242,880 bytes. Past that size the file is emptied before this
            // line is appended, so the log restarts instead of rotating.
            if (logFile.length() > (1024 * 1024 * 5)) {
                // A PrintWriter opened on the file without an append flag truncates it to zero
                // length; printing "" and closing leaves it empty.
                PrintWriter writer = new PrintWriter(logFile);
                writer.print("");
                writer.close();

            }
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(timestamp + " " + tag + " " + message);
            buf.newLine();
            buf.close();
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, new StringBuilder("writeLogToFile error - "), LogLevel.ERROR, TAG);
        }
    }

    public static boolean isCreateGroupEnabled() {
        return RediffApplication.appHelper.getInt("rbolchatcreategroup", 0) == 1;
    }

    /**
     * Unlike the other feature flags, dynamic group creation defaults to enabled (1) when nothing
     * is stored.
     */
    public static boolean isCreateDynamicGroupEnabled() {
        return RediffApplication.appHelper.getInt("rbolchatcreatedynamicgroup", 1) == 1;
    }

    public static String getMimeTypeFor(Context context, String path) {
        String mime = "";
        if (context != null && !"".equalsIgnoreCase(path)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            if (extension != null && !"".equalsIgnoreCase(extension)) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (path != null && -1 != path.lastIndexOf(".")) {
                extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        if (mime == null || "".equalsIgnoreCase(mime.trim())) {
            mime = "application/*";    //generic file type
        }
        return mime;
    }

    /**
     * True only for an existing regular file whose length is at most fileSize, so a size equal to
     * the limit passes. For example, a limit of 1048576 accepts a 1048576-byte file, while a
     * missing path or a directory returns false.
     */
    public static boolean isFileWithinSize(String path, long fileSize) {
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            if (f.length() > fileSize) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Stores a message described by the Bundle as this user's own row: self "Y", visible "Y",
     * retry_count 0, and send_status from "isSent". It then updates the conversation timestamp and
     * starts ChatMessageSendService with action "conv_send_msg". The row is inserted before the
     * service starts, so it is already in the provider when the service runs.
     */
    public static void saveIncomingMessage(Context context, Bundle mb) {
        String msgid = mb.getString("msgId");
        String message = mb.getString("message");
        String cid = mb.getString("messageCid");
        int attachment = mb.getInt("attachment");
        boolean isSent = mb.getBoolean("isSent");
        // Without "cTime" the current time is used in seconds (milliseconds / 1000), matching the
        // seconds-based time column written below.
        long messageTimestamp = mb.getLong("cTime", (System.currentTimeMillis() / 1000));
        String messageSent = isSent ? "Y" : "N";
        String sendername = mb.getString("sendername");
        String email = mb.getString("username");

        String url = null;
        String urltitle = null, urlimage = null;
        // Link-preview title and image are read only when a non-null "url" is present; a blank url
        // is then skipped when values are filled.
        if (mb.containsKey("url") && mb.getString("url", null) != null) {
            url = mb.getString("url");
            urltitle = mb.getString("urltitle");
            urlimage = mb.getString("urlimage");
        }

        ContentValues values = new ContentValues();
        values.put("convid", cid);
        values.put("messageid", msgid);
        values.put("sender", email);
        values.put("senderName", sendername);
        values.put("attachment", attachment);
        values.put("visible", "Y");
        values.put("send_status", messageSent);
        values.put("self", "Y");
        values.put("mtext", message);
        values.put("time", messageTimestamp);
        values.put("retry_count", 0);

        if (url != null && !"".equalsIgnoreCase(url.trim())) {
            values.put("url", url);
            values.put("url_title", urltitle);
            values.put("url_image", urlimage);
        }
        if (mb.containsKey("replytoid")) {
            values.put("replymsgid", mb.getString("replytoid"));
        }
        String attachType = "";
        if (attachment == 1) {
            try {
                String localFilePath = mb.getString("localAttachPath");
                String serverFilePath = mb.getString("attachPath");
                String fileName = mb.getString("attachName");
                Log.d("tag_extra_video", "addtodb localAttachpath: " + localFilePath);
                Log.d("tag_extra_video", "addtodb attachpath: " + serverFilePath);
                Log.d("tag_extra_video", "addtodb attachpath: " + fileName);

                // A local path wins over the server path. Its attachment_name is the text after
                // the last "/", so "/sdcard/a/b.jpg" stores "b.jpg". A server path keeps the
                // separately supplied name.
                if (localFilePath != null) {
                    values.put("local_attachment_path", localFilePath);
                    values.put("attachment_name", localFilePath.substring(localFilePath.lastIndexOf("/") + 1));
                } else if (serverFilePath != null) {
                    values.put("attachment_path", serverFilePath);
                    values.put("attachment_name", fileName);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            // attachment_type is stored even when both paths were null, so the preview code can
            // still classify the message.
            attachType = mb.getString("attachType");
            values.put("attachment_type", attachType);
        }
        // The insert, the timestamp update and the service start are serialised only among callers
        // locking the same Context object.
        synchronized (context) {
            context.getContentResolver().insert(ChatMessageProvider.contentUri, values);

            Log.d("updatetime: ", "chatFrag: " + messageTimestamp + " | "+ message);

            values.clear();

            ChatMessage newChatMsg = new ChatMessage();
            newChatMsg.conversationId = cid;
            newChatMsg.time = messageTimestamp;
            newChatMsg.messageText = message;
            //check for attachment
            if (attachment == 1) {
                newChatMsg.attachment = attachment;
                newChatMsg.setAttachmentType(attachType);
            }

            // The conversation timestamp update uses a minimal ChatMessage carrying just the
            // conversation id, time, text and, for attachments, the type.
            ChatMessage.updateConversationTimeStamp(context, newChatMsg, false);

            //start sending out message
            Intent messageSendIntent = new Intent(context, ChatMessageSendService.class);
            messageSendIntent.setAction("conv_send_msg");
            context.startService(messageSendIntent);
        }
    }

    /**
     * Replaces newlines with spaces and splits on single spaces. If any token equals excludeString
     * exactly, that string is returned so no new preview is generated. Otherwise it returns the
     * first token longer than seven characters that fully matches Patterns.WEB_URL, or "" when
     * none does. For example, "see example.com now" returns "example.com". text must be non-null.
     */
    public static String findFirstUrl(String text, String excludeString) {
        //already parsed string
        String url = "";
        text = text.replaceAll("\n", " ");
        String[] list = text.split(" ");
        //check if exclude string is present, if its present dont generate preview as url is already present
        List<String> strList = Arrays.asList(list);
        if (strList.contains(excludeString)) {
            url = excludeString;
        } else {
            for (int i = 0; i < list.length; i++) {
                String stringToCheckForUrl = list[i];
                // The length guard rejects short tokens such as "a.io" even though WEB_URL would
                // match them. The returned token is the untrimmed original.
                if (stringToCheckForUrl != null && !"".equals(stringToCheckForUrl.trim()) && stringToCheckForUrl.trim().length() > "http://".length() && Patterns.WEB_URL.matcher(stringToCheckForUrl.trim()).matches()) {
                    url = stringToCheckForUrl;
                    break;
                }
            }
        }
        return url;
    }

    /**
     * Creates a fresh ProfileDetailFragment, stores it in InstanceHolder.instance (replacing any
     * earlier one), fills its fields and shows it with an empty tag. Nothing is shown when conv is
     * null. ProfileClickListener passes strIds as 0 for the current user and 1 for anyone else.
     */
    public static void showProfilePopup(Context context,
                                        FragmentManager fragManager, Conversation conv,
                                        View v, int strIds,
                                        final ProfileDetailFragment.ItemActionListener itemListener) {
        // getLocationOnScreen fills the array with the view's x then y. Those go into popupHeight
        // and popupWidth, while the view's height and width go into popupTop and popupLeft.
        int wid[] = new int[2];
        v.getLocationOnScreen(wid);
        if (conv != null) {
            ProfileDetailFragment.InstanceHolder.instance = new ProfileDetailFragment();
            ProfileDetailFragment dialogFragment = ProfileDetailFragment.InstanceHolder.instance;
            dialogFragment.profile = conv;
            dialogFragment.popupRight = 50;
            int orientation = context.getResources().getConfiguration().orientation;
            // The same instance is also handled through its QuickActionDialog type to set
            // orientation and the two popup size fields.
            QuickActionDialog actionDialog = ProfileDetailFragment.InstanceHolder.instance;
            actionDialog.orientation = orientation;
            actionDialog.popupHeight = wid[0];
            actionDialog.popupWidth = wid[1];
            ProfileDetailFragment.InstanceHolder.instance.popupTop = v.getHeight();
            ProfileDetailFragment.InstanceHolder.instance.popupLeft = v.getWidth();
            ProfileDetailFragment.InstanceHolder.instance.popupBottom = R.drawable.avatar_contact_large;
            ProfileDetailFragment.InstanceHolder.instance.badgeCount = strIds;
            ProfileDetailFragment.InstanceHolder.instance.itemListener = itemListener;
            ProfileDetailFragment.InstanceHolder.instance.show(fragManager, "");
        }
    }

    /**
     * If action is to send read receipt, only return msg of that conversation
     * If action is to send delivery receipt, return all msg thats delivered
     */
    public static List<Message> getMessagesToSendInfo(Context context, String action, String cid) {
        List<Message> messagesList = new ArrayList<>();

        String email = RediffApplication.appHelper.getString("email", "DefaultUser");
        String where;
        String[] whereArgs = new String[]{"N", email};
        // The READ action limits results to the given conversation's visible unread messages. The
        // DELIVERY action takes visible undelivered messages from every conversation. Any other
        // action takes undelivered messages regardless of visibility. Every branch excludes
        // messages sent by the current user.
        if ("com.jallenor.android.journalism.service.action.READ".equalsIgnoreCase(action)) {
            where = "convid=? AND visible=? AND read_status=? AND sender!=?";
            whereArgs = new String[]{cid, "Y", "N", email};
        } else if ("com.jallenor.android.journalism.service.action.DELIVERY".equalsIgnoreCase(action)) {
            where = "visible=? AND received_status=? AND sender!=?";
            whereArgs = new String[]{"Y", "N", email};
        } else {
            where = "received_status=? AND sender!=?";
            whereArgs = new String[]{"N", email};
        }

        if (context != null) {
            Cursor resultSet = null;
            try {
                resultSet = context.getContentResolver().query(ChatMessageProvider.contentUri, null, where, whereArgs, null);
                logByLevel(LogLevel.DEBUG, "u", "getMsgListToSendDeliveryReadInfo - " + resultSet.getCount());
                if (resultSet.moveToFirst()) {
                    do {
                        String sender = resultSet.getString(resultSet.getColumnIndex("sender"));
                        String senderName = resultSet.getString(resultSet.getColumnIndex("senderName"));
                        String messageText = resultSet.getString(resultSet.getColumnIndex("mtext"));
                        String cvid = resultSet.getString(resultSet.getColumnIndex("convid"));
                        // Rows without a conversation id are skipped. A conversation-type lookup
                        // failure leaves the type at 0, so such rows are still included.
                        if (cvid != null && !"".equalsIgnoreCase(cvid.trim())) {
                            int grpType = 0;
                            try {
                                grpType = Conversation.getConversationType(context.getContentResolver(), cvid);
                            } catch (Exception e) {
                                logByLevel(LogLevel.ERROR, "u", "getMsgListToSendDeliveryReadInfo: error while checking grpType of conversation." + e.getLocalizedMessage());
                            }
                            if (grpType == 2) {
                                // Inside a do-while, continue jumps to the moveToNext() condition,
                                // so rows of type-2 conversations are skipped without ending the
                                // loop.
                                continue;
                            }
                            int attatchment = resultSet.getInt(resultSet.getColumnIndex("attachment"));
                            String messageId = resultSet.getString(resultSet.getColumnIndex("messageid"));
                            String messageDelivered = resultSet.getString(resultSet.getColumnIndex("received_status"));
                            String messageRead = resultSet.getString(resultSet.getColumnIndex("read_status"));
                            int retryCount = resultSet.getInt(resultSet.getColumnIndex("retry_count"));
                            String visible = resultSet.getString(resultSet.getColumnIndex("visible"));

                            int msg_type;
                            String replymsgid = resultSet.getString(resultSet.getColumnIndex("replymsgid"));
                            int starred = resultSet.getInt(resultSet.getColumnIndex("starred"));
                            String url = resultSet.getString(resultSet.getColumnIndex("url"));
                            String url_title = resultSet.getString(resultSet.getColumnIndex("url_title"));
                            String url_image = resultSet.getString(resultSet.getColumnIndex("url_image"));
                            long timeStamp = resultSet.getLong(resultSet.getColumnIndex("time"));
                            String attachmentName = resultSet.getString(resultSet.getColumnIndex("attachment_name"));
                            String attachmentType = resultSet.getString(resultSet.getColumnIndex("attachment_type"));
                            String attachmentPath = resultSet.getString(resultSet.getColumnIndex("attachment_path"));
                            String attachment_local = resultSet.getString(resultSet.getColumnIndex("local_attachment_path"));


                            // Attachment types map to message types as in the comment block near
                            // the top of the class. Only image, video, audio and info get their
                            // own codes, and everything else becomes 3; plain text is 0.
                            if (attatchment == 1) {
                                if (attachmentType.contains("image")) {
                                    msg_type = 4;
                                } else if (attachmentType.contains("video")) {
                                    msg_type = 5;
                                } else if (attachmentType.contains("audio")) {
                                    msg_type = 6;
                                } else if (attachmentType.contains("info")) {
                                    msg_type = 8;
                                } else {
                                    msg_type = 3;
                                }
                            } else {
                                msg_type = 0;
                            }

                            if (msg_type == 5 && "audio3gp".equals(messageText)) {
                                msg_type = 6;
                            }

                            Message.MessageBuilder builder = new Message.MessageBuilder(msg_type);
                            // Columns go into builder fields under different names; for example,
                            // the conversation id goes into date, the message text into messageId
                            // and the message id into title. Any reader of these Message objects,
                            // such as addPreviewExtras using getDate() as the conversation id,
                            // must follow the same mapping.
                            builder.threadId = senderName;
                            builder.date = cvid;
                            builder.messageId = messageText;
                            builder.status = 0;
                            builder.priority = attatchment;
                            builder.recipient = attachmentName;
                            builder.subject = attachmentType;
                            builder.title = messageId;
                            builder.sender = attachmentPath;
                            builder.body = attachment_local;
                            builder.timestampSeconds = timeStamp;
                            builder.offset = 0;
                            builder.rank = retryCount;
                            builder.read = false;
                            builder.hidden = false;
                            builder.pinned = messageDelivered;
                            builder.archived = messageRead;
                            builder.visible = visible;
                            builder.displayName = sender;
                            builder.count = starred;
                            builder.note = replymsgid;
                            builder.attachmentUrl = url;
                            builder.attachmentType = url_title;
                            builder.attachmentName = url_image;
                            Message message = builder.build();

                            messagesList.add(message);
                        }

                    } while (resultSet.moveToNext());
                    resultSet.close();
                }
            } catch (Exception e) {
                logByLevel(LogLevel.DEBUG, "u", "getMsgListToSendDeliveryReadInfo - " + e.getLocalizedMessage());
                return null;
            } finally {
                if (resultSet != null && !resultSet.isClosed()) {
                    resultSet.close();
                }
            }
        }
        return messagesList;
    }

    public static String replaceEmailsWithNames(String str, WeakHashMap<String, Conversation> members, boolean isNametoEmai) {
        if (str != null && !str.isEmpty() && str.contains("@") && !members.isEmpty()) {
            Iterator iterator = members.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Conversation value = (Conversation) entry.getValue();
                if (isNametoEmai) {
                    String name = AppUtils.newBuilderWith("@").append(value.displayName).toString();
                    String email = AppUtils.newBuilderWith("@").append(entry.getKey()).toString();
                    // String.replace substitutes every literal occurrence, and each member's
                    // replacement applies to the output of the previous one.
                    str = str.replace(name, email);
                } else {
                    String name = AppUtils.newBuilderWith("@").append(entry.getKey()).toString();
                    String email = AppUtils.newBuilderWith("@").append(value.displayName).toString();
                    str = str.replace(name, email);
                }
            }
        }
        return str;
    }

    /**
     * Works like linkifyEmails but returns styled text. Each mention becomes "@" plus the
     * contact's name, covered by a LinkSpan that carries the raw address for the click listener.
     * Unlike linkifyEmails, the result is not trimmed and ends with a space. The contact name must
     * be non-null, because its length bounds the span.
     */
    public static SpannableStringBuilder linkifyMentions(Context context, String inputString, LinkSpan.LinkClickListener listener) {
        SpannableStringBuilder outputBuffer = new SpannableStringBuilder();
        String[] strArray = inputString.split(" ");
        for (int i = 0; i < strArray.length; ++i) {
            String token = strArray[i];
            String strPattern = "@[a-zA-Z0-9-_.]+@[a-zA-Z0-9-_]+[.][a-zA-z0-9.]+";
            if (matchesRegex(strPattern, token)) {
                int sp = outputBuffer.length();
                outputBuffer.append("@");
                token = token.substring(1);
                String displayName = JournalismApplication.getContactName(context, token);
                outputBuffer.append(displayName);
                LinkSpan mention = new LinkSpan(token, listener);
                // The span starts at the "@" and covers it too. For example, with sp = 3 and name
                // "Ann", it covers indices 3 to 7, exactly "@Ann".
                outputBuffer.setSpan(mention, sp, displayName.length() + sp + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                outputBuffer.append(token);
            }
            outputBuffer.append(" ");
        }

        return outputBuffer;
    }

    /**
     * Wraps the arguments in a ProfileClickListener, so mention clicks open the profile popup and
     * forward a selected profile to listener.
     */
    public static LinkSpan.LinkClickListener createProfileListener(Context context, FragmentManager fragManager, ProfileDetailFragment.ProfileSelectionListener listener) {
        return new ProfileClickListener(context, listener, fragManager);
    }

    /**
     * Looks the address up in the address book by prcId and, when found, runs AddConversationTask
     * on the thread-pool executor with that contact. When no row matches, nothing happens.
     * isNewAfterRemove is passed on to the task's constructor.
     */
    public static void startOneToOneConversation(Context context, String email, boolean isNewAfterRemove) {
        Cursor resultSet = context.getContentResolver().query(AddressBookProvider.contentUri, null, "prcId=?", new String[]{email}, null);
        if (resultSet != null && resultSet.getCount() != 0) {
            // Only the first matching address-book row is used.
            resultSet.moveToNext();
            Contact contact = new Contact(resultSet, JournalUtils.getColumnIndexMap(resultSet));
            AddConversationTask addConvTask = new ChatUtils.AddConversationTask(context, isNewAfterRemove);
            addConvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Contact[]{contact});
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    /**
     * Fetches link metadata for the URL given as the first execute parameter and posts the result
     * to uiHandler with what = 10. The receiving handler must recognise that code.
     */
    public static class UrlMetaDataTask extends AsyncTask {
        public Handler uiHandler;

        public UrlMetaDataTask(Handler uiHandler) {
            this.uiHandler = uiHandler;
        }

        @Override
        public Object doInBackground(Object[] params) {
            try {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("url", (String) params[0]);
                // The session call blocks this background thread; any failure is logged and yields
                // null, so no message is posted.
                return (ChatMessageKey) ((NewsCenterBinder) ServiceHelper.getService()).openSession(
                        SyncAdapter.SyncType.FETCH_URL_META_DATA.ordinal(),
                        dataBundle,
                        true);
            } catch (Exception e) {
                AppUtils.logErrorToSinkVoid(e, new StringBuilder("GetUrlMetaDataTask-doInBkg: "), ChatUtils.LogLevel.ERROR, ChatUtils.TAG);
            }
            return null;
        }

        @Override
        public void onPostExecute(Object key) {
            ChatMessageKey serverResponse = (ChatMessageKey) key;
            super.onPostExecute(serverResponse);
            // A null result or a cancelled task posts nothing, so the handler only ever receives a
            // ChatMessageKey.
            if (serverResponse != null && !isCancelled()) {
                android.os.Message msg = new android.os.Message();
                msg.what = 10;
                msg.obj = serverResponse;
                uiHandler.sendMessage(msg);
            }

        }
    }

    /**
     * Requests the member count of each conversation in cids, one session call per id on the
     * background thread, skipping null ids. A failure for one id is logged and the loop continues
     * with the next. cids must not be null.
     */
    public static class MemberCountTask extends AsyncTask {
        public List<String> cids;

        public MemberCountTask(List<String> c) {
            this.cids = c;
        }

        @Override
        public Object doInBackground(Object[] params) {
            //loop in all conv
            for (String cid : cids) {
                if (cid != null) {
                    try {
                        // Each request is logged at ERROR level, so it is visible even though
                        // DEBUG output is dropped.
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, ChatUtils.TAG, "get Count for cid: " + cid);
                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("cid", cid);
                        ServerResponse sr = (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(
                                SyncAdapter.SyncType.GET_CONV_MEM_COUNT.ordinal(),
                                dataBundle,
                                true);
                    } catch (Exception e) {
                        AppUtils.logErrorToSinkVoid(e, new StringBuilder("getConvInfoFor "), ChatUtils.LogLevel.ERROR, ChatUtils.TAG);
                    }
                }

            }
            return null;
        }

        @Override
        public void onPostExecute(Object memberCountTasks) {
            ServerResponse sr = (ServerResponse) memberCountTasks;
            super.onPostExecute(sr);
            // Clearing the shared field marks that no member-count run is in progress.
            ChatUtils.memberCountTask = null;
        }
    }

    /**
     * Asks the server to create a one-to-one conversation with a contact and opens it on success.
     * The reply's resMessage is used as the new conversation id. The held Context must be an
     * Activity, because openConversation casts it before finishing it.
     */
    public static class AddConversationTask extends AsyncTask {
        public Context context;

        public AddConversationTask(Context context, boolean isNewAfterRemove) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            ServerResponse serverResponse;
            Contact contact = ((Contact[]) params)[0];
            Bundle dataBundle = new Bundle();
            dataBundle.putString("userlist", contact.email);
            // The display name is "first last"; a null part is concatenated as the text "null".
            dataBundle.putString("userlistname", contact.firstName + " " + contact.lastName);
            try {
                return (ServerResponse) ((NewsCenterBinder) ServiceHelper.getService()).openSession(
                        SyncAdapter.SyncType.CONV_1_TO_1_NEW.ordinal(),
                        dataBundle,
                        true);
            } catch (ServiceException | RemoteException e) {
                // On a service or remote error, a failure response carrying the exception message
                // is built so onPostExecute can log it instead of receiving null.
                serverResponse = AppUtils.logErrorToSinkResult(e, new StringBuilder("AddConversationTask error: "), LogLevel.ERROR, TAG);
                serverResponse.success = false;
                serverResponse.errorString = e.getMessage();
            }
            return serverResponse;
        }

        @Override
        public void onPostExecute(Object o) {
            ServerResponse response = (ServerResponse) o;
            super.onPostExecute(response);

            if (response != null && response.success) {
                String responseStr = response.resMessage;
                if (responseStr != null) {
                    Context cxt = this.context;
                    if (cxt != null) {
                        //success, start chat activity
                        //create and start conversation
                        openConversation(cxt, responseStr);
                    }
                }
            } else if (response != null && !response.success) {
                logByLevel(LogLevel.INFO, TAG, AppUtils.newBuilderWith("exception while invite ").append(response.resMessage).toString());
            }
            // The Context is dropped after the result is handled, so a finished task does not keep
            // the Activity reachable.
            context = null;
        }
    }


    /**
     * When previewMessage is non-null, marks the intent as a preview and adds the calling class,
     * the message, its conversation id (read through getDate()) and a formatted sent time. The
     * same intent is returned for chaining.
     */
    public static Intent addPreviewExtras(Context context, Intent intent, Message previewMessage, String callingClass) {
        if (previewMessage != null) {
            intent.putExtra("is_preview", true);
            intent.putExtra("preview_calling_class", callingClass);
            intent.putExtra("preview_message", previewMessage);
            intent.putExtra("preview_conv_id", previewMessage.getDate());
            Date nowBegin = new Date();
            long nowLong = nowBegin.getTime();
            long messageDateLong = previewMessage.getTimestamp();
            String formatTime = "";
            // A zero timestamp leaves the time text empty. For today's messages formatSameDayTime
            // gets style 3, DateFormat.SHORT, for both date and time, so only a short time is
            // shown. Older messages get an abbreviated date and time.
            if (0L != messageDateLong) {
                if (DateUtils.isToday(messageDateLong)) {
                    formatTime = DateUtils.formatSameDayTime (messageDateLong, nowLong, 3,
                            3).toString();
                } else {
                    formatTime = DateUtils.formatDateTime(context, messageDateLong,
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                }
            }
            if (formatTime != null) {
                try {
                    // The formatted text is passed through URLDecoder, so any "+" or "%xx"
                    // sequence in it would be decoded; an encoding error keeps the text as it was.
                    formatTime = URLDecoder.decode(formatTime, "UTF-8");
                } catch (final UnsupportedEncodingException ignored) {
                }
            }
            intent.putExtra("preview_sent_time", formatTime);
        }
        return intent;
    }

    /**
     * Like markOlderMessagesDelivered, but it selects older own sent messages that are still
     * unread, whatever their delivery state. It marks them both read and delivered and records a
     * read receipt per message from msgSender at messageTimeStamp. Returns the ids newest first,
     * or null when nothing matched, the reference message is missing, or an error occurred.
     */
    public static String[] markOlderMessagesRead(Context context, String cid, String msgId, String msgSender, long messageTimeStamp) {
        Cursor msgCursor = null;
        Cursor olderMsgCursor = null;
        String[] strArray = null;
        try {
            ContentResolver cr = context.getContentResolver();
            msgCursor = cr.query(ChatMessageProvider.contentUri, null, "convid=? AND messageid=?", new String[]{cid, msgId}, "time DESC LIMIT 1");
            ChatMessage msg = null;
            if (msgCursor != null && msgCursor.moveToNext()) {
                msg = new ChatMessage(msgCursor);
                msgCursor.close();
            }
            if (msg != null) {
                //fetch older unread messages sent before the current msg ts
                ContentResolver memberCR = context.getContentResolver();
                olderMsgCursor = memberCR.query(ChatMessageProvider.contentUri, null, "convid=? AND self=? AND send_status=? AND read_status=? AND time<" + msg.time, new String[]{cid, "Y", "Y", "N"}, "time DESC ");
                MessageStatusWriter msw = null;
                Map<String, UserInfo> receiptInfoMap = null;
                if (olderMsgCursor != null && olderMsgCursor.getCount() > 0) {
                    receiptInfoMap = new HashMap<String, UserInfo>();
                    writeLog(context, "u", "marking older msg as read count - " + olderMsgCursor.getCount());
                    int cnt = 0;
                    strArray = new String[olderMsgCursor.getCount()];
                    while (olderMsgCursor.moveToNext()) {
                        if (cnt < olderMsgCursor.getCount()) {
                            String messageId = olderMsgCursor.getString(olderMsgCursor.getColumnIndex("messageid"));
                            strArray[cnt] = messageId;
                            ++cnt;
                            final Map<String, UserInfo> info = receiptInfoMap;
                            {
                                String msgKey = messageId;
                                UserInfo info2 = null;
                                // Any entry already in the map for the same message id is passed
                                // in to be updated, so a repeated id merges into one receipt.
                                if (info.containsKey(msgKey)) {
                                    info2 = info.get(msgKey);
                                }
                                info.put(messageId, MessageListParser.updateReceiptEntry(info2, cid, messageId, msgSender, messageTimeStamp,
                                        true));
                            }
                        }
                    }
                    olderMsgCursor.close();
                }
                if (strArray != null && strArray.length > 0) {
                    writeLog(context, "u", "marking older msg as read with msgId - " + strArray.toString());
                    //mark older as read and delivered...
                    //batch update
                    ContentValues values = new ContentValues();
                    values.put("read_status", "Y");
                    values.put("received_status", "Y");
                    context.getContentResolver().update(ChatMessageProvider.contentUri, values, "messageid IN (" + ChatMessage.makePlaceholders(strArray.length) + ")", strArray);
                    // Receipts are written to the status table only after the batch update has
                    // run, and only when at least one entry was built.
                    if (receiptInfoMap != null && receiptInfoMap.values() != null && receiptInfoMap.values().size() > 0) {
                        //save all delta information of msg to local parser table
                        msw = new MessageStatusWriter(context);
                        msw.saveMessageStatuses(receiptInfoMap.values());
                    }
                }
            }
        } catch (Exception e) {
            logByLevel(ChatUtils.LogLevel.ERROR, "u", "markOlderMessageAsReadIfPending- " + e.getLocalizedMessage());
            writeLog(context, "u", "marking older msg as read error - " + e.getLocalizedMessage());
            return null;
        } finally {
            if (msgCursor != null && !msgCursor.isClosed()) {
                msgCursor.close();
            }
            if (olderMsgCursor != null && !olderMsgCursor.isClosed()) {
                olderMsgCursor.close();
            }

        }
        return strArray;
    }

    /**
     * Loads the profile image into iv with the same drawable as placeholder and error image. A
     * null URL loads that drawable itself, so the view always shows something.
     */
    public static void loadProfileImage(Context context, ImageView iv, String imageurl) {
        com.bumptech.glide.RequestBuilder ir;
        if (imageurl != null) {
            ir = com.bumptech.glide.Glide.with(context).asDrawable();
            ir.load(imageurl);
            ir.apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ree).error(R.drawable.ree));
            ir.into(iv);
        } else {
            ir = com.bumptech.glide.Glide.with(context).load(Integer.valueOf(R.drawable.ree));
            ir.apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ree)
                    .error(R.drawable.ree));
            ir.into(iv);
        }
    }

    /**
     * Builds and shows an AlertDialog. A positive button is always present, labelled "Ok" when no
     * text is given, while the negative button appears only when its text is non-empty. A missing
     * listener is replaced by one that just dismisses. cancelable controls dismissal by back press
     * or outside touch.
     */
    public static void showDialog(Context context, String message, boolean cancelable, String positiveButtonText, DialogInterface.OnClickListener onOk, String negativeButtonText, DialogInterface.OnClickListener onCancel) {
        DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (positiveButtonText != null && !"".equalsIgnoreCase(positiveButtonText)) {
            if (onOk != null) {
                builder.setPositiveButton(positiveButtonText, onOk);
            } else {
                builder.setPositiveButton(positiveButtonText, emptyClickListener);
            }
        } else {
            //button click listener needs to be there
            if (onOk != null) {
                builder.setPositiveButton("Ok", onOk);
            } else {
                builder.setPositiveButton("Ok", emptyClickListener);
            }
        }
        if (negativeButtonText != null && !"".equalsIgnoreCase(negativeButtonText)) {
            if (onCancel != null) {
                builder.setNegativeButton(negativeButtonText, onCancel);
            } else {
                builder.setNegativeButton(negativeButtonText, emptyClickListener);
            }
        }
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Upper-cases the first character and lower-cases the rest using the default locale. For
     * example, "hELLO" becomes "Hello". Null and "" are returned unchanged, and any exception is
     * logged with the input returned as it was.
     */
    public static String capitalizeString(String string) {
        try {
            if (string != null && !"".equalsIgnoreCase(string)) {
                string = string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, new StringBuilder("capitalizeString: "), ChatUtils.LogLevel.ERROR, ChatUtils.TAG);
        }
        return string;
    }

    /**
     * Loads a remote image with the session cookie and app-identifying headers attached, cached on
     * disk, centre-cropped and then circle-cropped. GlideUrl rejects a null or empty URL, and that
     * exception is logged by the catch below.
     */
    public static void loadImageWithGlide(Context context, ImageView imageView, String imageUrl, int placeholder, int errorPlaceHolder) {
        // Attaching header for glide to hit service
        com.bumptech.glide.load.model.GlideUrl glideUrl = null;
        try {
            com.bumptech.glide.load.model.LazyHeaders.Builder headerBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            headerBuilder.addHeader("Cookie", JournalismApplication.getCookieString());
            headerBuilder.addHeader("X-REQUESTED-WITH", "com.example.android.enterprisechat");
            headerBuilder.addHeader("X_APP_UID", RediffApplication.getAndroidIdKey());
            headerBuilder.addHeader("X_APP_VER", RediffApplication.appVersion);
            headerBuilder.addHeader("User-Agent", RediffApplication.userAgent);

            glideUrl = new com.bumptech.glide.load.model.GlideUrl(imageUrl, headerBuilder.build());

            com.bumptech.glide.RequestBuilder<Drawable> w = com.bumptech.glide.Glide.with(context).asDrawable();
            w.load(glideUrl);
            w.apply(new com.bumptech.glide.request.RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(placeholder)
                    .error(errorPlaceHolder)
                    .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(System.currentTimeMillis() / AppConstants.syncIntervalMillis)))
                    .centerCrop()
                    .circleCrop());
            w.into(imageView);
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, new StringBuilder("loadImageUsingGlide: "), ChatUtils.LogLevel.ERROR, TAG);
        }
    }

    /**
     * Same headers as loadImageWithGlide, but with no disk or memory caching, so every call
     * fetches afresh. markerType 1 loads a 3x3 thumbnail. markerType 0 loads at original size,
     * because Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, without animation. Any other value loads
     * nothing and leaves imageView untouched.
     */
    public static void loadImageWithGlideNoCache(Context context, ImageView imageView, String imageUrl, int placeholder, int errorPlaceHolder, int markerType) {

        // Attaching header for glide to hit service
        com.bumptech.glide.load.model.GlideUrl glideUrl = null;
        try {
            com.bumptech.glide.load.model.LazyHeaders.Builder headerBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
            headerBuilder.addHeader("Cookie", JournalismApplication.getCookieString());
            headerBuilder.addHeader("X-REQUESTED-WITH", "com.example.android.enterprisechat");
            headerBuilder.addHeader("X_APP_UID", RediffApplication.getAndroidIdKey());
            headerBuilder.addHeader("X_APP_VER", RediffApplication.appVersion);
            headerBuilder.addHeader("User-Agent", RediffApplication.userAgent);

            glideUrl = new com.bumptech.glide.load.model.GlideUrl(imageUrl, headerBuilder.build());

            switch (markerType) {
                case 1:
                    com.bumptech.glide.RequestBuilder<Drawable> wb = com.bumptech.glide.Glide.with(context).asDrawable();
                    wb.load(glideUrl);
                    wb.apply(new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .override(3, 3)
                            .skipMemoryCache(true)
                            .placeholder(placeholder)
                            .error(errorPlaceHolder)
                            .centerCrop()
                            .circleCrop());
                    wb.into(imageView);
                    break;
                case 0:
                    com.bumptech.glide.RequestBuilder<Drawable> wc = com.bumptech.glide.Glide.with(context).asDrawable();
                    wc.load(glideUrl);
                    wc.apply(new com.bumptech.glide.request.RequestOptions()
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .placeholder(placeholder)
                            .dontAnimate()
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .error(errorPlaceHolder)
                            .centerCrop()
                            .circleCrop());
                    wc.into(imageView);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, new StringBuilder("loadImageUsingGlideWithoutCache: "), ChatUtils.LogLevel.ERROR, TAG);
        }
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, hence the split
     * between this call and the background thread.
     */
    public static void clearGlideCache(final Context context) {
        com.bumptech.glide.Glide.get(context.getApplicationContext()).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(context.getApplicationContext()).clearDiskCache();
            }
        }).start();
    }

    /**
     * Rotates image by 90, 180 or 270 according to its orientation and returns new fixed uri.
     *
     * @param imageFile - image file
     * @return new image uri
     * @throws IOException
     */
    public static Uri correctImageOrientation(Context activity, File imageFile) throws IOException {
        // The file URI resolves back to the plain path through the file-scheme branch of
        // getFilePathFromUri.
        Uri newFileUri = Uri.fromFile(imageFile);
        ExifInterface ei = new ExifInterface(String.valueOf(imageFile));
        // A missing orientation tag defaults to NORMAL, which maps to no rotation below; flipped
        // and transposed orientations also leave rotate at 0.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            AppUtils.logDebugInt("correctImageOrientation rotate: ", rotate, TAG);

            if (rotate != 0) {
                Bitmap bmp = BitmapFactory.decodeFile(getFilePathFromUri(activity, newFileUri));
                // Getting width & height of the given image.
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.postRotate(rotate);
                // Rotating Bitmap
                bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
                // Save compressed image
                FileOutputStream fos = new FileOutputStream(imageFile);
                // The rotated bitmap overwrites the same file as JPEG at quality 85.
                // Bitmap.compress writes no EXIF data, so the orientation tag is gone afterwards
                // and a second call finds nothing to rotate.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                fos.close();
                newFileUri = Uri.fromFile(imageFile);
            }
        }

        AppUtils.logDebugInt("correctImageOrientation orientation ", orientation, TAG);
        return newFileUri;
    }

    /**
     * Builds a new name from the URI's last path segment. It keeps the part after any "/" in that
     * decoded segment and cuts everything from the first dot onward, then appends "_cropped_", the
     * current milliseconds and ".jpg". For example, "photo.v2.jpg" becomes
     * "photo_cropped_<millis>.jpg". The URI must have a last path segment.
     */
    public static String buildCroppedFileName(Uri uri){
        String path = uri.getLastPathSegment();
        String[] segments = path.split("/");
        String s = null;
        if (path.contains("/")) {
            // A segment like "dir/" splits into a single element, handled by the else branch.
            if (segments.length > 1) {
                s = segments[segments.length -1];
            } else {
                s = segments[0];
            }
        } else {
            s = path;
        }

        if(s!=null) {
            if (s.contains(".")) {
                String[] arr = s.split("\\.");
                s = arr[0];
            }
        }

        s = AppUtils.concatQuad(s, "_cropped_", String.valueOf(System.currentTimeMillis()), ".jpg");

        return s;
    }

    /**
     * Log message by LogLevel
     */
    public static void logByLevel(ChatUtils.LogLevel level, String tag, String message) {
        // DEBUG calls, including those in getMessagesToSendInfo, produce no output.
        switch (level) {
            default:
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case DEBUG:
                // debug messages are not logged
                break;
            case VERBOSE:
                Log.v(tag, message);
                break;
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, which startActivity
        // needs to resolve an implicit intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        int resolveInfoSize = activities.size();
        return resolveInfoSize > 0;
    }

    /**
     * Fetches user info in the background.
     */

    public static class UserInfoTask extends AsyncTask {

        /**
         * Held for the task's lifetime and passed to fetchUserInfo on the background thread.
         */
        public Context context;

        public UserInfoTask(Context ctx) {
            context = ctx;
        }

        @Override
        public Object doInBackground(Object[] params) {
            ResponseType userInfo = null;
            try {
                // Any Throwable, including errors, is swallowed and the result stays null. No
                // onPostExecute is defined, so the result is not delivered anywhere by this class.
                userInfo = JournalismApplication.authHttpClient.fetchUserInfo(context);
            } catch (Throwable e) {
            }
            return userInfo;
        }
    }

}
