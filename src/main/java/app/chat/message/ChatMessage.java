package app.chat.message;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import app.chat.message2.ChatUtils;
import app.exception.ServiceException;
import app.database.DatabaseManager;
import app.helpers.AppUtils;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the conversationmessages table, read from a provider cursor and written either
 * through ChatMessageProvider or straight to SQLite with compiled statements. Status columns hold
 * "Y" or "N" strings.
 */
public class ChatMessage {

    public String conversationId;
    public String messageId;
    public String sender;
    public String senderName;
    public int attachment;
    public String attachmentName = "";
    public String attachmentType = "";
    public String attachmentSize = "";
    public String attachmentPath = "";
    public String visible;
    public String receivedStatus = "N";
    public String readStatus = "N";
    public long time;
    public String subject;
    public String messageText;
    public String self = "";
    public String attachmentDeleted = "";
    public boolean flagged;
    public String note;
    public String replyMessageId = "";
    public String url;
    public String urlTitle;
    public String urlImage;

    public ChatMessage() {

    }


    /**
     * Builds from whichever columns the cursor has. A missing column is skipped and the field
     * keeps its initial value: "" for attachment fields, "N" for statuses, null or 0 otherwise. A
     * column that is present but SQL NULL gives null from getString, even where the field starts
     * as "".
     */
    public ChatMessage(Cursor cursor) {

        // "_id" is required: a cursor without it throws here, unlike the optional columns below.
        // The value read is not kept.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        try {
            conversationId = cursor.getString(cursor.getColumnIndexOrThrow("convid"));
        } catch (IllegalArgumentException e) {
        }

        try {
            messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageid"));
        } catch (IllegalArgumentException e) {
        }

        try {
            sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
        } catch (IllegalArgumentException e) {
        }

        try {
            senderName = cursor.getString(cursor.getColumnIndexOrThrow("senderName"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachment = cursor.getInt(cursor.getColumnIndexOrThrow("attachment"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachmentName = cursor.getString(cursor.getColumnIndexOrThrow("attachment_name"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachmentType = cursor.getString(cursor.getColumnIndexOrThrow("attachment_type"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachmentSize = cursor.getString(cursor.getColumnIndexOrThrow("attachment_size"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachmentPath = cursor.getString(cursor.getColumnIndexOrThrow("attachment_path"));
        } catch (IllegalArgumentException e) {
        }

        try {
            visible = cursor.getString(cursor.getColumnIndexOrThrow("visible"));
        } catch (IllegalArgumentException e) {
        }

        try {
            time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        } catch (IllegalArgumentException e) {
        }

        try {
            messageText = cursor.getString(cursor.getColumnIndexOrThrow("mtext"));
        } catch (IllegalArgumentException e) {
        }

        try {
            attachmentDeleted = cursor.getString(cursor.getColumnIndexOrThrow("attachment_deleted"));
        } catch (IllegalArgumentException e) {
        }

        try {
            self = cursor.getString(cursor.getColumnIndexOrThrow("self"));
        } catch (IllegalArgumentException e) {
        }

        try {
            replyMessageId = cursor.getString(cursor.getColumnIndexOrThrow("replymsgid"));
        } catch (IllegalArgumentException e) {
        }

        try {
            receivedStatus = cursor.getString(cursor.getColumnIndexOrThrow("received_status"));
        } catch (IllegalArgumentException e) {
        }

        try {
            readStatus = cursor.getString(cursor.getColumnIndexOrThrow("read_status"));
        } catch (IllegalArgumentException e) {
        }

        // These three share one try. If url_title is missing, url is already set while url_title
        // and url_image stay null.
        try {
            url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            urlTitle = cursor.getString(cursor.getColumnIndexOrThrow("url_title"));
            urlImage = cursor.getString(cursor.getColumnIndexOrThrow("url_image"));
        } catch (IllegalArgumentException e) {
        }

    }

    /**
     * Returns the newest message whose convid equals the argument. It returns null when there is
     * none or the query fails. LIMIT 1 rides in the sort order, so it depends on the provider
     * handing that order to SQLite.
     */
    public static ChatMessage getLatestMessageForConversation(Context ctx, String messageid) {


        ChatMessage item = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(ChatMessageProvider.contentUri, null, "convid=?",
                    new String[]{messageid}, "time DESC LIMIT 1");


            if (cursor != null && cursor.moveToNext()) {
                item = new ChatMessage(cursor);
                cursor.close();
            }

        } catch (Exception e) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatMsg", "getLastestMsgForConv - " + e.getLocalizedMessage());
        } finally {

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;

    }


    /**
     * Like the method above, but it skips messages with visible "N". A row whose visible is NULL
     * is excluded too, since NULL != 'N' is not true in SQL. Query errors are not caught here.
     */
    public static ChatMessage getLastVisibleMessageForConversation(Context ctx, String messageid) {


        ChatMessage item = null;
        Cursor cursor = ctx.getContentResolver().query(ChatMessageProvider.contentUri, null, "convid=? AND visible!=?",
                new String[]{messageid, "N"}, "time DESC LIMIT 1");


        if (cursor != null && cursor.moveToNext()) {
            item = new ChatMessage(cursor);
            cursor.close();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return item;

    }


    /**
     * True when a row exists with both the conversation id and the message id of msg.
     */
    public static boolean messageExists(Context context, ChatMessage msg) {

        String messageid = msg.messageId;
        String conversationId = msg.conversationId;
        Cursor cursor = context.getContentResolver().query(ChatMessageProvider.contentUri, null, "convid=? AND messageid=? ",
                new String[]{conversationId, messageid}, null);


        if (cursor == null || !cursor.moveToFirst()) {
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * Builds len comma-separated placeholders for a SQL list, e.g. 3 gives "?,?,?" (capacity 3*2-1
     * = 5). len must be at least 1: 0 gives a negative capacity and throws.
     */
    public static String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }


    /**
     * Updates messages that are already stored (keeping their stored visibility and deleted flag,
     * and not overwriting statuses that are already "Y"), and inserts the others.
     */
    public static void saveMessages(Context context, List<ChatMessage> messages) {


        // A null list does nothing. Each message costs one lookup by message id alone, followed by
        // either an update or an insert.
        if (messages != null) {
            for (ChatMessage message : messages) {

                String messageid = message.messageId;

                Cursor cursor = null;
                ChatMessage newmsg = null;
                try {
                    cursor = context.getContentResolver().query(ChatMessageProvider.contentUri, null, "messageid=?",
                            new String[]{messageid}, null);

                    // The first matching row is taken as the stored copy. A failed lookup is
                    // logged and handled as absent, so the message is inserted.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        newmsg = new ChatMessage(cursor);
                        cursor.close();
                    }
                } catch (Exception e) {

                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatMessage", "getMessageIfPresent " + e.getLocalizedMessage());
                } finally {

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                }


                if (newmsg != null) {

                    ContentValues values = new ContentValues();
                    values.put("convid", message.conversationId);
                    values.put("messageid", message.messageId);
                    values.put("sender", message.sender);
                    values.put("senderName", message.senderName);
                    values.put("attachment", message.attachment);
                    values.put("attachment_name", message.attachmentName);
                    values.put("attachment_type", message.attachmentType);
                    values.put("attachment_size", message.attachmentSize);
                    values.put("attachment_size", message.attachmentSize);
                    values.put("attachment_path", message.attachmentPath);
                    // The stored visibility and attachment-deleted flag win over the incoming
                    // ones. A message hidden locally, or whose attachment was deleted, stays that
                    // way after a resync.
                    values.put("visible", newmsg.visible);
                    values.put("time", message.time);
                    values.put("mtext", message.messageText);
                    values.put("attachment_deleted", newmsg.attachmentDeleted);
                    values.put("self", message.self);
                    // send_status is set to "Y" on every save, whether update or insert.
                    values.put("send_status", "Y");
                    // A status already "Y" (any case) is left out of the update, so it never goes
                    // back to "N". Otherwise a null incoming status is written as "N".
                    if(!"Y".equalsIgnoreCase(newmsg.receivedStatus)) {
                        if (message.receivedStatus != null) {
                            values.put("received_status", message.receivedStatus);
                        } else {
                            values.put("received_status", "N");

                        }
                    }
                    if(!"Y".equalsIgnoreCase(newmsg.readStatus)) {
                        if (message.readStatus != null) {
                            values.put("read_status", message.readStatus);
                        } else {

                            values.put("read_status", "N");
                        }
                    }
                    values.put("replymsgid", message.replyMessageId);
                    values.put("url", message.url);
                    values.put("url_title", message.urlTitle);
                    values.put("url_image", message.urlImage);

                    // The update matches on both conversation id and message id, while the lookup
                    // above used the message id alone.
                    context.getContentResolver().update(ChatMessageProvider.contentUri, values, "convid=? AND messageid=?",
                            new String[]{message.conversationId, message.messageId});

                } else {

                    ContentValues values = new ContentValues();
                    values.put("convid", message.conversationId);
                    values.put("messageid", message.messageId);
                    values.put("sender", message.sender);
                    values.put("senderName", message.senderName);
                    values.put("attachment", message.attachment);
                    values.put("attachment_name", message.attachmentName);
                    values.put("attachment_type", message.attachmentType);
                    values.put("attachment_size", message.attachmentSize);
                    values.put("attachment_path", message.attachmentPath);
                    values.put("visible", message.visible);
                    values.put("time", message.time);
                    values.put("mtext", message.messageText);
                    values.put("attachment_deleted", message.attachmentDeleted);
                    values.put("self", message.self);
                    values.put("send_status", "Y");
                    if (message.receivedStatus != null) {
                        values.put("received_status", message.receivedStatus);
                    } else {
                        values.put("received_status", "N");
                    }
                    if (message.readStatus != null) {
                        values.put("read_status", message.readStatus);
                    } else {
                        values.put("read_status", "N");
                    }
                    values.put("replymsgid", message.replyMessageId);
                    values.put("url", message.url);
                    values.put("url_title", message.urlTitle);
                    values.put("url_image", message.urlImage);

                    context.getContentResolver().insert(ChatMessageProvider.contentUri, values);
                }

            }
        }
    }

    public static int insertMessages(Context context, List<ChatMessage> messages) {
        ArrayList<String> messageIds = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();

        SQLiteDatabase sqlDb = DatabaseManager.getInstance().database;
        // All rows share one transaction and commit together once setTransactionSuccessful and
        // endTransaction run.
        sqlDb.beginTransaction();
        SQLiteStatement insertStmt = null;
        try {

        // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing the whole
        // batch. An existing row is then left as stored, statuses included.
        insertStmt = sqlDb.compileStatement(
                "INSERT OR IGNORE INTO conversationmessages (convid, messageid, sender, senderName, attachment, attachment_name, attachment_type," +
                        " attachment_size, attachment_path, visible, time, mtext, attachment_deleted, self, send_status, received_status, read_status, replymsgid, url, url_title, url_image)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );

        for (ChatMessage
                item : messages) {

            // bindString rejects null with IllegalArgumentException, so every field bound this way
            // must be non-null. The setters and field defaults turn null attachment values into
            // "". Only text, url, url title and url image may be null; they go through bindNull.
            insertStmt.bindString(1, item.conversationId);
            insertStmt.bindString(2, item.messageId);
            insertStmt.bindString(3, item.sender);
            insertStmt.bindString(4, item.senderName);
            insertStmt.bindLong(5, item.attachment);
            insertStmt.bindString(6, item.attachmentName);
            insertStmt.bindString(7, item.attachmentType);
            insertStmt.bindString(8, item.attachmentSize);
            insertStmt.bindString(9, item.attachmentPath);
            insertStmt.bindString(10, item.visible);
            insertStmt.bindLong(11, item.time);
            if (item.messageText != null) {
                insertStmt.bindString(12, item.messageText);
            } else {
                insertStmt.bindNull(12);
            }
            insertStmt.bindString(13, item.attachmentDeleted);
            insertStmt.bindString(14, item.self);
            // send status should be Y compulsorily
            insertStmt.bindString(15, "Y");
            if (item.receivedStatus != null) {
                insertStmt.bindString(16, item.receivedStatus);
            } else {
                insertStmt.bindString(16, "N");
            }
            if (item.readStatus != null) {
                insertStmt.bindString(17, item.readStatus);
            } else {
                insertStmt.bindString(17, "N");

            }
            insertStmt.bindString(18, item.replyMessageId);

            if (item.url != null) {
                insertStmt.bindString(19, item.url);
            } else {
                insertStmt.bindNull(19);
            }
            if (item.urlTitle != null) {
                insertStmt.bindString(20, item.urlTitle);
            } else {
                insertStmt.bindNull(20);
            }

            if (item.urlImage != null) {
                insertStmt.bindString(21, item.urlImage);
            } else {
                insertStmt.bindNull(21);
            }
            insertStmt.executeInsert();
        }


        sqlDb.setTransactionSuccessful();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
            sqlDb.endTransaction();
        }

        // This always returns 0, whatever number of rows were inserted or ignored.
        return 0;
    }

    public static int insertMessage(Context mContext, ChatMessage message) throws ServiceException {
        ArrayList<String> messageIds = new ArrayList<>();

        ContentResolver resolver = mContext.getContentResolver();

        SQLiteDatabase sqlDb = DatabaseManager.getInstance().database;
        sqlDb.beginTransaction();
        SQLiteStatement insertStmt = null;
        try {

        insertStmt = sqlDb.compileStatement(
                "INSERT OR IGNORE INTO conversationmessages (convid, messageid, sender, senderName, attachment, attachment_name, attachment_type," +
                        " attachment_size, attachment_path, visible, time, mtext, attachment_deleted, self, send_status, received_status, read_status, replymsgid, url, url_title, url_image)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );


        insertStmt.bindString(1, message.conversationId);
        insertStmt.bindString(2, message.messageId);
        insertStmt.bindString(3, message.sender);
        insertStmt.bindString(4, message.senderName);
        insertStmt.bindLong(5, message.attachment);
        insertStmt.bindString(6, message.attachmentName);
        insertStmt.bindString(7, message.attachmentType);
        insertStmt.bindString(8, message.attachmentSize);
        insertStmt.bindString(9, message.attachmentPath);
        insertStmt.bindString(10, message.visible);
        insertStmt.bindLong(11, message.time);
        if (message.messageText != null) {
            insertStmt.bindString(12, message.messageText);
        } else {
            insertStmt.bindNull(12);
        }
        insertStmt.bindString(13, message.attachmentDeleted);
        insertStmt.bindString(14, message.self);
        // send status should be Y compulsorily
        insertStmt.bindString(15, "Y");
        // Received and read status are both stored as "Y", whatever the message holds.
        insertStmt.bindString(16, "Y");
        insertStmt.bindString(17, "Y");
        insertStmt.bindString(18, message.replyMessageId);
        if (message.url != null) {
            insertStmt.bindString(19, message.url);
        } else {
            insertStmt.bindNull(19);
        }
        if (message.urlTitle != null) {
            insertStmt.bindString(20, message.urlTitle);
        } else {
            insertStmt.bindNull(20);
        }

        if (message.urlImage != null) {
            insertStmt.bindString(21, message.urlImage);
        } else {
            insertStmt.bindNull(21);
        }
        insertStmt.executeInsert();

        sqlDb.setTransactionSuccessful();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
            sqlDb.endTransaction();
        }
        return 0;
    }


    public static int insertMessageNoStatus(Context mContext, ChatMessage message) throws ServiceException {
        ArrayList<String> messageIds = new ArrayList<>();

        ContentResolver resolver = mContext.getContentResolver();

        SQLiteDatabase sqlDb = DatabaseManager.getInstance().database;
        sqlDb.beginTransaction();
        SQLiteStatement insertStmt = null;
        try {

        // received_status and read_status are left out of the column list, so a new row takes the
        // table defaults for them. The 19 placeholders must match the 19 columns.
        insertStmt = sqlDb.compileStatement(
                "INSERT OR IGNORE INTO conversationmessages (convid, messageid, sender, senderName, attachment, attachment_name, attachment_type," +
                        " attachment_size, attachment_path, visible, time, mtext, attachment_deleted, self, send_status, replymsgid, url, url_title, url_image)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );


        insertStmt.bindString(1, message.conversationId);
        insertStmt.bindString(2, message.messageId);
        insertStmt.bindString(3, message.sender);
        insertStmt.bindString(4, message.senderName);
        insertStmt.bindLong(5, message.attachment);
        insertStmt.bindString(6, message.attachmentName);
        insertStmt.bindString(7, message.attachmentType);
        insertStmt.bindString(8, message.attachmentSize);
        insertStmt.bindString(9, message.attachmentPath);
        insertStmt.bindString(10, message.visible);
        insertStmt.bindLong(11, message.time);
        if (message.messageText != null) {
            insertStmt.bindString(12, message.messageText);
        } else {
            insertStmt.bindNull(12);
        }
        insertStmt.bindString(13, message.attachmentDeleted);
        insertStmt.bindString(14, message.self);
        // send status should be Y compulsorily
        insertStmt.bindString(15, "Y");
        // From here on the indices are two lower than in insertMessage, because the two status
        // columns are absent.
        insertStmt.bindString(16, message.replyMessageId);

        if (message.url != null) {
            insertStmt.bindString(17, message.url);
        } else {
            insertStmt.bindNull(17);
        }
        if (message.urlTitle != null) {
            insertStmt.bindString(18, message.urlTitle);
        } else {
            insertStmt.bindNull(18);
        }

        if (message.urlImage != null) {
            insertStmt.bindString(19, message.urlImage);
        } else {
            insertStmt.bindNull(19);
        }
        insertStmt.executeInsert();

        sqlDb.setTransactionSuccessful();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
            sqlDb.endTransaction();
        }
        return 0;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    /**
     * Null becomes "" so the value can be bound with bindString in the insert methods; the other
     * attachment setters do the same.
     */
    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName == null ? "" : attachmentName;
    }


    public int getAttachment() {
        return attachment;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public String getAttachmentSize() {
        return attachmentSize;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getReceivedStatus() {
        return receivedStatus;
    }

    public String getReplyMessageId() {
        return replyMessageId;
    }

    public String getSelf() {
        return self;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getVisible() {
        return visible;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public void setUrlTitle(String urlTitle) {
        this.urlTitle = urlTitle;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath == null ? "" : attachmentPath;
    }

    public void setAttachmentSize(String attachmentSize) {
        this.attachmentSize = attachmentSize == null ? "" : attachmentSize;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType == null ? "" : attachmentType;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public void setReceivedStatus(String receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public void setReplyMessageId(String replyMessageId) {
        this.replyMessageId = replyMessageId;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTime() {
        return time;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setAttachmentDeleted(String attachmentDeleted) {
        this.attachmentDeleted = attachmentDeleted == null ? "" : attachmentDeleted;
    }


    /**
     * Refreshes the conversation-list row for message.conversationId: last message text, time and
     * id, plus the unread count when increaseCount is true. A null context returns without doing
     * anything, and a missing conversation changes nothing.
     */
    public static void updateConversationTimeStamp(Context mContext, ChatMessage message, boolean increaseCount) {

        if (mContext == null)
            return;


        String selection = "cid=?";
        String[] selectionArgs = {message.conversationId};
        String[] projection = {"crtime", "_id", "unread", "lstmessagetime"};

        Cursor cursor = mContext.getContentResolver().query(ConversationListProvider.contentUri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToNext()) {

            // Only a message newer than the stored last-message time changes the conversation. An
            // older or equal time leaves the row untouched, unread count included.
            if (cursor.getLong(cursor.getColumnIndex("lstmessagetime")) < message.time) {
                ContentValues values = new ContentValues();
                values.put("lstmessage", message.messageText);
                values.put("lstmessagetime", message.time);
                Log.d("updateTimeStamp", message.attachment + " | " + message.attachmentType);
                // For attachments the preview swaps the raw text for a marker plus the text or a
                // label. "info" uses the text as is, and "audio" ignores it.
                if (message.attachment == 1) {

                    // This stays empty when the type matches none of the cases, and that empty
                    // text then replaces the message text put above.
                    String lastMessage = "";
                    if (message.attachmentType.contains("image")) {
                        if (!"".equalsIgnoreCase(message.messageText.trim())) {
                            lastMessage = "📷 " + message.messageText;
                        } else {
                            lastMessage = "📷 image";
                        }

                    } else if (message.attachmentType.contains("video")) {
                        if (!"".equalsIgnoreCase(message.messageText.trim())) {
                            lastMessage = "📹 " + message.messageText;
                        } else {
                            lastMessage = "📹 video";
                        }

                    } else if (message.attachmentType.contains("audio")) {
                        lastMessage = "♪ audio";
                    } else if (message.attachmentType.contains("application")) {
                        if (!"".equalsIgnoreCase(message.messageText.trim())) {
                            lastMessage = "📎 " + message.messageText;
                        } else {
                            lastMessage = "📎 attachment file";
                        }

                    } else if (message.attachmentType.contains("info")) {
                        lastMessage = message.messageText;
                    } else if (message.attachmentType.contains("text/x-vcard")) {
                        if (!"".equalsIgnoreCase(message.messageText.trim())) {
                            lastMessage = "👤 contact. " + message.messageText;
                        } else {
                            lastMessage = "👤 contact. ";
                        }

                    }
                    // This runs after the chain, so it overrides the video label: a video
                    // attachment whose text is exactly "audio3gp" is listed as audio.
                    if (message.attachmentType.contains("video") && message.messageText.equals("audio3gp")) {
                        lastMessage = "♪ audio";

                    }
                    values.put("lstmessage", lastMessage);


                }
                if (increaseCount) {

                    // The projection is crtime, _id, unread, lstmessagetime, so index 2 is
                    // "unread"; reordering the projection changes which column this reads. The
                    // stored count is raised by one, e.g. 4 becomes 5.
                    int unread = cursor.getInt(2);
                    values.put("unread", ++unread);
                }
                // A null sender stores an empty last message id instead of the message id.
                if (message.sender == null) {
                    values.put("last_message_id", "");
                } else {
                    values.put("last_message_id", message.messageId);
                }


                // Index 1 is "_id". The conversation row is addressed by appending its id to the
                // provider URI, so no selection is passed.
                int updated = mContext.getContentResolver().update(Uri.withAppendedPath(ConversationListProvider.contentUri, cursor.getString(1)), values, null, null);
                AppUtils.logDebugInt("update: ", updated, "updatetime");


            }

        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();


        }

    }
}
