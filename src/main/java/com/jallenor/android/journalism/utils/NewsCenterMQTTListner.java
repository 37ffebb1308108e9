/*
 * Receives push intents and MQTT messages for the chat side of the app, turns their JSON payloads
 * into rows in the chat message, conversation list and chat invite content providers, and tells
 * the UI through broadcasts. onPushMessage either shows a "Comment" notification or hands a
 * "conversation" payload on, and onMqttMessage filters by topic and then picks a handler by the
 * payload's "type". Both entry points first store the parsed payload in the conversationJson
 * field, and every handler reads "conversation"."conv" from that field, so it must be set before
 * any handler runs. The handlers print the parse errors they catch instead of throwing them, and
 * they report results only through provider writes and intents sent to this app's own package.
 */
package com.jallenor.android.journalism.utils;

import com.jallenor.android.enterprisechat.R;
import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.chat.message2.ChatNotifier;
import app.journalism.util.JournalUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatInviteProvider;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ContactsMapProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.support.push.PushMessageListener;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * conversationJson, category, message, title, description, link and context are instance fields
 * that the entry points write and the handlers read, so two messages handled at the same time on
 * one instance would overwrite each other's state.
 */
public class NewsCenterMQTTListner extends PushMessageListener {

    /**
     * The raw "message" extra of a push intent; only onPushMessage sets it, and the local
     * ChatMessage in handleConversation hides it there.
     */
    public String message;
    /**
     * For a push this is the whole parsed "message" extra, while onMqttMessage replaces it with
     * the inner "message" object; handlers call methods on it without a null check.
     */
    public JsonObject conversationJson;
    /**
     * Field names inside a "privilege" object; handleConversation and handleInvite compare the
     * value under writeKey with the same text "RW".
     */
    public String crtimeKey = "crtime";
    public String visibilityKey = "visibility";
    public String writeKey = "RW";
    public String adminKey = "isadmin";
    public String archivalKey = "archival";
    /**
     * Set only by onPushMessage; the MQTT path passes its context to each handler as a parameter
     * instead.
     */
    public Context context = null;

    /**
     * Filled from the push extras only when a category is known; an empty or missing link becomes
     * the host_api string resource.
     */
    public String title = null, category = null, description = null, link = null;

    /**
     * Returns 1 when the status is not 7 or the intent has no extras, and 0 in every other case,
     * whatever the processing did; for example status 7 with extras category "Comment" and a
     * non-JSON message leads to one notification and a return of 0.
     */
    @Override
    public int onPushMessage(Context context, Intent intent, int messageStatus) {
        Log.d("Rediff_Mqtt", "NewsCenterMQTTListner:processMessage data = " + intent.toString());
        this.context = context;

        // 7 is the only status handled; any other value skips the switch and returns 1.
        switch (messageStatus) {
            case 7:
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return 1;
                }
                // Without a push uuid stored in the default shared preferences, nothing is
                // processed, yet the method still returns 0 and not 1.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                String uuid = sharedPreferences.getString("rediff.push.uuid", null);
                if (uuid == null || intent.getExtras().toString() == null)
                    return 0;
                String appKey = bundle.getString("app");
                category = bundle.getString("category");
                // Read through bundle.get and a cast, so an extra of any type other than String
                // throws ClassCastException.
                message = (String) bundle.get("message");
                // Cleared so that JSON left over from an earlier message is never reused by the
                // branches below.
                conversationJson = null;

                // A category inside the message payload overrides the category from the extras. If
                // parsing throws JsonException, the extras value is kept.
                if (message != null) {
                    try {
                        conversationJson = new JsonObject(message);
                        category = conversationJson.get("category").toString();
                    } catch (JsonException e) {
                        // the category from the extras is kept
                    }
                }

                // A known category leads to the notification path; a null category falls through
                // to the "type" check in the else branch.
                if (category != null) {
                    description = bundle.getString("description");
                    link = bundle.getString("link");
                    title = bundle.getString("title");
                    if(link == null || link.length() == 0)
                        link = context.getString(R.string.host_api);

                    // Uses the shared static notifier instance; no new notifier is made per
                    // message.
                    ChatNotifier notifier = ChatNotifier.chatNotifier;
                    // Of all categories only "Comment" shows a notification; "Breaking News",
                    // "Digest" and any other value do nothing.
                    if (category.equals("Comment") ) {
                       notifier.showNotification(2, context, title, description, link);
                    } else if (category.equals("Breaking News")) {
                    } else if (category.equals("Digest")) {
                    }

                }
                else {
                    // The else branch runs only when no category came from the extras or the
                    // payload; then only a payload "type" of "conversation" does anything.
                    try {
                        if (conversationJson != null)
                            category = conversationJson.get("type").toString();
                    } catch (JsonException e) {
                        // the category stays unset
                    }
                    if ("conversation".equals(category)) handleConversation(context);
                }
                // Returns 0 for every status-7 message that gets this far, whether or not a
                // handler ran or succeeded.
                return 0;

        }

        return 1;
    }

    /**
     * Reads msgId and cid from conversation.conv, skips cids that start with "guru." or "topic.",
     * sets read_status to "Y" on the matching row, and broadcasts RESPONSE_READ with the message
     * id; group chats are updated only when JournalUtils.processGroupChatReceipt returns true.
     */
    public final void markAsRead(Context context) {

            try {
                JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");
                String msgString = convJson.get("msgId").toString();
                String cidString = convJson.get("cid").toString();

                if (msgString != null && cidString != null) {

                    if (cidString.startsWith("guru.") || cidString.startsWith("topic."))
                        return;
                    Boolean oneToOne = false;
                    // A cid starting with "1_1" counts as one-to-one here, while handleInvite and
                    // handleChatInvite test with contains instead.
                    if (cidString.startsWith("1_1"))
                        oneToOne = true;
                    if(oneToOne) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("read_status", "Y");
                        // The row is found by messageid alone, not by conversation id, so every
                        // row with that id is updated.
                        int res = context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                        Log.d("update", res + "");
                        // When no row matched, the calling thread sleeps 5000 ms and tries once
                        // more, so a row inserted during that wait is still marked; the second
                        // result is not checked, and the broadcast below is sent either way.
                        if (res == 0) {
                            try {
                                Thread.sleep(5000);
                                res = context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
                        // Restricting the intent to this app's package keeps the read receipt from
                        // reaching other apps.
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("msgid", msgString);
                        context.sendBroadcast(intent);
                    }else if (JournalUtils.processGroupChatReceipt(context, conversationJson)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("read_status", "Y");
                        context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                        Intent intent = new Intent();
                        intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("msgid", msgString);
                        context.sendBroadcast(intent);
                    }
                }

            }
        catch (Exception e) {
            // Any failure, such as a missing "conversation" key or a null conversationJson, is
            // printed, and nothing is updated or broadcast.
            e.printStackTrace();
           }
    }

    /**
     * Works the same way as markAsRead but sets received_status and broadcasts RESPONSE_RECEIVED;
     * onMqttMessage calls it for "chat_received" without checking the read_receipts preference.
     */
    public final void markAsReceived(Context context) {
        try {
            JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");
            String msgString = convJson.get("msgId").toString();

            String cidString = convJson.get("cid").toString();
            if (msgString != null && cidString != null) {

                // Topic and guru conversations get no delivery marks at all, in either branch.
                if (cidString.startsWith("guru.") || cidString.startsWith("topic."))
                    return;
                Boolean oneToOne = false;
                if (cidString.startsWith("1_1"))
                    oneToOne = true;
                if(oneToOne) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("received_status","Y");
                    int res = context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                    Log.d("update", res + "");
                    // Same single retry after five seconds as in markAsRead; the broadcast follows
                    // whatever the retry returns.
                    if (res == 0) {
                        try {
                            Thread.sleep(5000);
                            res = context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("msgid", msgString);
                    context.sendBroadcast(intent);
                } else if (JournalUtils.processGroupChatReceipt(context, conversationJson)) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("received_status","Y");
                    context.getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgString});
                    Intent intent = new Intent();
                    intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("msgid", msgString);
                    context.sendBroadcast(intent);
                }
            }

        }
        catch(Exception e) {
              e.printStackTrace();
        }
    }

    /**
     * Branches on conv.type: ADDUSER saves a new Conversation built from the first user entry,
     * EDITUSER updates the current account's privileges and broadcasts type 9, and any other type
     * is taken as a chat message read from conversations[0]. The shared tail then broadcasts type
     * 5 for messages from other senders and stores real chat messages only. A missing key in any
     * branch throws into the outer catch, so nothing after the failure point is saved or
     * broadcast.
     */
    public final void handleConversation(Context context) {
        Log.d("parsepush", conversationJson.toString());
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        // A local ChatMessage that hides the String field of the same name for the whole method.
        ChatMessage message = new ChatMessage();
        try {
            JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");
            String cidString = convJson.getString("cid");
            message.setConversationId(cidString);

            String convType = convJson.getString("type");
            String storedSender;
            if(convType.equals("ADDUSER")) {
                ArrayList<Conversation> convs = new ArrayList<>();

                message.setSender(convJson.getString("invitedby"));
                message.setSenderName("");

                // Time is kept in seconds and the message id is that value times 1000, so
                // timeStamp 1234567890 gives id "1234567890000"; two ADDUSER pushes in the same
                // second get the same id.
                long timeStamp = System.currentTimeMillis()/1000;
                message.setTime(timeStamp);

                message.setAttachment(0);
                message.setMessageId(String.valueOf(timeStamp * 1000L));
                message.setVisible("Y");

                JsonArray userArray = convJson.getJsonArray("users");
                // Only the first entry of "users" is read, and its privileges decide the
                // conversation's rights below.
                JsonObject userJson = userArray.getJsonObject(0);
                Conversation conv = new Conversation();
                String convName = userJson.getString("conversation_name");

                // dp is optional; any failure reading it leaves it null, so no refId comes from
                // it.
                String dp = null;
                try {
                    dp = userJson.getString("dp");
                }
                catch(Exception e) {}
                String msgPrefix = "You have been invited to join conversation ";

                // conversation_name is parsed again as a JsonObject. If that throws JsonException, the raw string
                // stays the name, the type is 0 and dp becomes the refId.
                try {
                    // conversation_name is itself a JSON text holding name, type and users; a
                    // plain name makes this line throw and end up in the catch below.
                    JsonObject cnv = new JsonObject(convName);
                    convName = cnv.getString("name");
                    // Without a "type" key the message text is never set and conv keeps whatever
                    // type Conversation starts with.
                    if (cnv.has("type")) {
                        String type = cnv.getString("type");
                        if (type.equalsIgnoreCase("one_on_one")) {
                            JsonArray users = cnv.getJsonArray("users");
                            convName = cnv.getString("name");
                            // the conversation is named after the first participant other than the current user
                            for (int i = 0; i < users.length(); i++) {
                                JsonObject userJsonObject = users.getJsonObject(i);
                                // The entry whose prcid matches
                                // JournalismApplication.pendingToken, ignoring case, is taken as
                                // the current user and skipped.
                                if (!userJsonObject.getString("prcid").equalsIgnoreCase(JournalismApplication.pendingToken)) {
                                    // A contact found by prcid gives its display name and the
                                    // refId; when the query finds no row, the payload's "name" is
                                    // used and refId stays unset.
                                    Cursor cursor = context.getContentResolver().query(ContactsMapProvider.contentUri, new String[]{"displayname"}, "prcId= ?", new String[]{users.getJsonObject(i).getString("prcid")}, null);
                                    if (cursor != null && cursor.moveToNext()) {
                                        convName = cursor.getString(0);
                                        conv.setRefId(users.getJsonObject(i).getString("prcid"));
                                        cursor.close();
                                    } else {
                                        convName = users.getJsonObject(i).getString("name");
                                    }
                                    break;
                                }
                            }
                            // With a contact named Alice the text becomes the invite prefix, then
                            // " by ", then "Alice".
                            msgPrefix += " by " + convName;
                            // Write and admin levels set here are replaced below: writeLevel
                            // always comes from the privilege object, and adminLevel becomes 1
                            // when isadmin is "Y".
                            conv.setWriteLevel(1);
                            conv.setAdminLevel(0);
                            conv.setSortIndex(3);
                            conv.setType(1);
                        }
                        else if(type.equalsIgnoreCase("topic")){
                            // Topic conversations get a "#" before the name, type 3, and dp as
                            // their refId when one was given.
                            convName = "#" + convName;
                            msgPrefix = "You have been invited to join conversation " + convName;
                            conv.setWriteLevel(1);
                            conv.setAdminLevel(0);
                            conv.setSortIndex(3);
                            conv.setType(3);
                            if(dp != null) {
                                conv.setRefId(dp);
                            }

                        }
                            else if(type.equalsIgnoreCase("guru")){
                            // Guru conversations take refId from the parsed prcid, get type 2 and
                            // an "@" before the name; writeLevel 0 is replaced by the privilege
                            // check below.
                            conv.setRefId(cnv.getString("prcid"));
                            conv.setType(2);
                            conv.setWriteLevel(0);
                            conv.setAdminLevel(0);
                            conv.setSortIndex(3);
                            convName = "@" + convName;
                            msgPrefix = "You have been invited to join conversation " + convName;

                        }
                        // For a type value other than one_on_one, topic or guru, the text is just
                        // the prefix, with no name after it.
                        message.setMessageText(msgPrefix);
                    }

                } catch (JsonException e) {
                    // On this path message text is never set, so the ADDUSER broadcast carries
                    // whatever ChatMessage starts with.
                    conv.setType(0);
                    if(dp != null) {
                        conv.setRefId(dp);
                    }
                    e.printStackTrace();
                }

                conv.setName(convName);
                conv.setCid(cidString);
                conv.setUnreadCount(0);

                // writeLevel is always set from RW, but archival, admin and visibility change only
                // on "N", "Y" and "N" (ignoring case); other values leave Conversation's own
                // values.
                JsonObject userPrivilege = userJson.getJsonObject("privilege");
                if (userPrivilege.getString(writeKey).equalsIgnoreCase("RW")) {
                    conv.setWriteLevel(1);
                } else {
                    conv.setWriteLevel(0);
                }
                if (userPrivilege.getString(archivalKey).equalsIgnoreCase("N")) {
                    conv.setArchiveLevel(0);
                }
                if (userPrivilege.getString(adminKey).equalsIgnoreCase("Y")) {
                    conv.setAdminLevel(1);
                }

                if (userPrivilege.getString(visibilityKey).equalsIgnoreCase("N")) {
                    conv.setVisibility(0);
                }

                // A crtime that is not a number leaves createdTime unset; a missing crtime key
                // throws out to the outer catch and drops the whole conversation.
                try {
                    String crTime = userPrivilege.getString(crtimeKey);
                    conv.setCreatedTime(Long.parseLong(crTime));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                convs.add(conv);
                // Saves the one built conversation as a list of one element.
                Conversation.saveOrUpdateAll(context, convs);
                // Null here means the tail still broadcasts, with invitedby as sender, unless the
                // inviter is the current account.
                storedSender = null;
            } else if(convType.equals("EDITUSER")) {
                ArrayList<Conversation> convs = new ArrayList<>();
                String user = convJson.getString("user");
                // Only an edit aimed at the account's own email counts; with no stored email the
                // default "DefaultUser" is compared.
                if(user.equals(RediffApplication.appHelper.getString("email", "DefaultUser"))) {
                    JsonObject privJson = convJson.getJsonObject("privileges");
                    // Each flag is 1 only for an exact, case-sensitive "RW" or "Y", unlike the
                    // case-insensitive checks of the ADDUSER branch; for example RW "R" with
                    // isadmin "Y" gives write 0 and admin 1.
                    int write = 0, isAdmin = 0;
                    if (privJson.getString("RW").equals("RW"))
                        write = 1;
                    if(privJson.getString("isadmin").equals("Y"))
                        isAdmin = 1;
                    int visible = 0;
                    if(privJson.getString("visibility").equals("Y"))
                        visible = 1;
                    int archival = 0;
                    if(privJson.getString("archival").equals("Y"))
                        archival = 1;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("write",write);
                    contentValues.put("admin",isAdmin);
                    contentValues.put("visible",visible);
                    contentValues.put("archive",archival);

                    Log.d("updateStatus", "here");
                    String msgText = convJson.getString("msg");
                    String convName = convJson.getString("conv_name");
                    // Updates the conversation row by cid; if no row matches, res is 0 and the
                    // broadcast below is still sent.
                    int res = context.getContentResolver().update(ConversationListProvider.contentUri, contentValues, "cid=?", new String[]{cidString});
                    Intent intent = new Intent();
                    intent.setAction("chatBroadcast");
                    intent.setPackage(context.getPackageName());
                    // Type 9 marks a privilege change; the other broadcasts in this class use 5
                    // for a message and 6 for a live chat invite.
                    intent.putExtra("type", 9);
                    intent.putExtra("mtext",msgText);
                    intent.putExtra("cid", cidString);
                    intent.putExtra("convname", convName);
                    intent.putExtra("write", write);
                    intent.putExtra("admin", isAdmin);
                    // Sent as an ordered broadcast, so receivers within this app's package get it
                    // one at a time by priority.
                    context.sendOrderedBroadcast(intent, null);

                    Log.d("updateStatus",res+"");
                }
                storedSender = null;
            }else {
                JsonArray msgArray = convJson.getJsonArray("conversations");
                // Only the first entry of "conversations" is handled; any others in the array are
                // ignored.
                JsonObject messJson = msgArray.getJsonObject(0);
                String sender = messJson.getString("sender");
                message.setSender(sender);
                message.setSenderName(messJson.getString("name"));
                // time and later values are read as strings and parsed; a number that fails to
                // parse throws to the outer catch, and the message is neither stored nor
                // broadcast.
                message.setTime(Long.parseLong(messJson.getString("time")));
                message.setVisible(messJson.getString("visible"));

                // Any value other than "N" counts as an attachment, and its URL is built from the
                // cid, messageid and attachment_name.
                if (messJson.getString("attachment").equals("N"))
                    message.setAttachment(0);
                else {
                    message.setAttachment(1);
                    message.setAttachmentName(messJson.getString("attachment_name"));
                    String att_url = JournalismApplication.buildAttachmentUrl(cidString, messJson.getString("messageid"), messJson.getString("attachment_name"));
                    message.setAttachmentPath(att_url);
                    message.setAttachmentSize(messJson.getString("attachment_size"));
                    message.setAttachmentDeleted("N");
                    message.setAttachmentType(messJson.getString("attachment_type"));
                }


                // A stored row with this conversation and message id marks the push as a
                // duplicate. storedSender then becomes non-null, and the block at the end neither inserts
                // nor broadcasts the message.
                Cursor cursor = context.getContentResolver().query(ChatMessageProvider.contentUri, new String[]{"sender"}, "convid=? AND messageid=?", new String[]{cidString, messJson.getString("messageid")}, null);
                // Reset before the lookup so that only a stored row with this cid and messageid
                // makes it non-null.
                storedSender = null;
                if (cursor != null && cursor.moveToNext()) {
                    storedSender = cursor.getString(cursor.getColumnIndex("sender"));
                }
                if (cursor != null)
                    cursor.close();

                String text = messJson.getString("text");
                String text_trimmed = text;
                // When JournalUtils.isBase64 accepts the text, spaces become '+', so "ab c" is
                // stored as "ab+c"; other text is kept unchanged.
                if (JournalUtils.isBase64(text)) {
                    text_trimmed = text.replace(" ", "+");
                }

                message.setMessageId(messJson.getString("messageid"));
                message.setMessageText(text_trimmed);
                message.setVisible(messJson.getString("visible"));
                message.setTime(Long.parseLong(messJson.getString("time")));

                // replyto is optional; without it the reply message id is never set.
                if (messJson.has("replyto")) {
                String replymessageid =  messJson.getString("replyto");
                message.setReplyMessageId(replymessageid);
                }
            }
            // With no stored email the sender is compared with "", so any non-empty sender counts
            // as someone else.
            String email = RediffApplication.appHelper.getString("email", "");
            // This runs only for messages from someone other than the current account that are not
            // yet stored. For ADDUSER and EDITUSER, storedSender is always null, so only the sender check
            // applies.
            if(!message.getSender().equals(email) && (storedSender == null)) {
                // "0" marks the message as incoming rather than sent by this account.
                message.setSelf("0");

                // With no conversation row for the cid, write stays 1 and the sender's name is
                // used as the conversation name.
                int write = 1;
                String convName = "";
                Cursor cursor = context.getContentResolver().query(ConversationListProvider.contentUri, new String[]{"write", "name"}, "cid=?", new String[]{cidString}, null);
                if (cursor.moveToNext()) {
                    write = cursor.getInt(cursor.getColumnIndex("write"));
                    convName = cursor.getString(cursor.getColumnIndex("name"));

                } else {
                    convName = message.getSenderName();
                }
                if (!cursor.isClosed())
                    cursor.close();
                chatMessages.add(message);
                try {
                    Log.d("newscenter", message.getMessageText()+"");
                    // ADDUSER and EDITUSER results are only broadcast; real chat messages are also
                    // stored and move the conversation's timestamp.
                    if(!convType.equals("ADDUSER") && !convType.equals("EDITUSER")){
                        ChatMessage.insertMessages(context, chatMessages);
                        ChatMessage.updateConversationTimeStamp(context, message, true);
                    }
                    Intent intent = new Intent();
                    intent.setAction("chatBroadcast");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("cid", cidString);
                    // Type 5 is the new-message broadcast that handleUserUpdate and handleInvite
                    // also send.
                    intent.putExtra("type", 5);
                    intent.putExtra("sender", message.getSender());
                    intent.putExtra("mtext", message.getMessageText());
                    intent.putExtra("convid", cidString);
                    intent.putExtra("write", write);
                    intent.putExtra("attachment", message.getAttachment());
                    intent.putExtra("senderName", message.getSenderName());
                    intent.putExtra("name", convName);
                    intent.putExtra("messageid", message.getMessageId());
                    intent.putExtra("time", message.getTime());
                    intent.putExtra("visible", message.getVisible());
                    intent.putExtra("attachment_path", message.getAttachmentPath());
                    intent.putExtra("attachment_name", message.getAttachmentName());
                    intent.putExtra("attachment_size",message.getAttachmentSize());
                    intent.putExtra("attachment_type",message.getAttachmentType());
                    intent.putExtra("replymsgid", message.getReplyMessageId());

                    // A failed insert or broadcast is printed here and does not reach the outer
                    // catch.
                    context.sendOrderedBroadcast(intent, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for MQTT types "adduser" and "edituser"; it turns conv.msg into an "info" message
     * with attachment 1 and empty sender fields, stores it, and broadcasts it as type 5 with write
     * 1 and an empty name.
     */
    public final void handleUserUpdate(Context context) {
        Log.d("parsepush", conversationJson.toString());
        ArrayList<ChatMessage> chatMessages = new ArrayList<>();
        ChatMessage message = new ChatMessage();
        try {
            JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");
            String cidString = convJson.get("cid").toString();
            message.conversationId = cidString;
            // The same seconds-based id as ADDUSER, so two updates in one second share an id, such
            // as 1234567890 giving "1234567890000".
            long timeStamp = System.currentTimeMillis()/1000;
            message.attachment = 1;
            message.attachmentType = "info";
            message.time = timeStamp;
            message.messageId = String.valueOf(timeStamp * 1000L);
            message.visible = "Y";
            message.sender = "";
            message.senderName = "";
            message.attachmentName = "";
            message.attachmentSize = "";
            message.attachmentPath = "";
            message.self = "";
            String msgPrefix = convJson.get("msg").toString();
            message.messageText = msgPrefix;
            chatMessages.add(message);
            // Stored before the broadcast; an insert failure lands in the catch and the broadcast
            // is skipped.
            ChatMessage.insertMessages(context, chatMessages);
            Intent intent = new Intent();
            intent.setAction("chatBroadcast");
            intent.setPackage(context.getPackageName());
            intent.putExtra("cid", message.conversationId);
            intent.putExtra("type", 5);
            intent.putExtra("sender", message.sender);
            intent.putExtra("mtext", message.messageText);
            intent.putExtra("convid", message.conversationId);
            intent.putExtra("write", 1);
            intent.putExtra("attachment", message.attachment);
            intent.putExtra("senderName", message.senderName);
            intent.putExtra("name","");
            intent.putExtra("messageid", message.messageId);
            intent.putExtra("time", message.time);
            intent.putExtra("visible", message.visible);
            intent.putExtra("attachment_path", message.attachmentPath);
            intent.putExtra("attachment_name",message.attachmentName);
            intent.putExtra("attachment_size", message.attachmentSize);
            intent.putExtra("attachment_type",message.attachmentType);
            intent.putExtra("replymsgid", message.replyMessageId);

            context.sendOrderedBroadcast(intent,null);

            String cid = convJson.get("cid").toString();
            String convName = convJson.get("conv_name").toString();
            String type = convJson.get("type").toString();
            String user = convJson.get("user").toString();
            String my_mail = RediffApplication.appHelper.getString("email", null);
            String visi = convJson.getJsonObject("privileges").get("visibility").toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores invites sent by the current account and any cid containing "1_1", builds a
     * Conversation from the first user entry and its privilege object, saves it, and broadcasts
     * type 5 with the inviter as sender; unlike the ADDUSER path, conversation_name is used as it
     * is, without JSON parsing.
     */
    public final void handleInvite(Context context) {
        try {
            JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");

            String invitedBy = convJson.get("invitedby").toString();

            if(invitedBy.equals(RediffApplication.appHelper.getString("email", "DefaultUser")))
                return;
            ArrayList<Conversation> array = new ArrayList<>();
            Conversation conversation = new Conversation();
            JsonArray array1 = convJson.getJsonArray("users");

            JsonObject jsonObject = array1.getJsonObject(0);
                    String conv_name = jsonObject.get("conversation_name").toString();
                    String cname = convJson.get("cid").toString();
                    // One-to-one conversations are never created from an invite here.
                    if(cname.contains("1_1"))
                        return;
                    // Type comes from the cid: one containing "topic." gives 3, "guru." gives 2,
                    // and any other gives 0, so "topic.news" becomes type 3.
                    conversation.sortIndex = 3;
                    if(cname.contains("topic."))
                        conversation.type = 3;
                    else if(cname.contains("guru."))
                        conversation.type = 2;
                    else conversation.type = 0;
                        JsonObject priv = jsonObject.getJsonObject("privilege");
                    conversation.name = conv_name;
                    conversation.cid = cname;
                    conversation.unreadCount = 0;
                    // Starting values before the privilege checks: no write, no admin, archive 1,
                    // visible 1; each check can change only one of them.
                    conversation.writeLevel = 0;
                conversation.adminLevel = 0;
                conversation.archiveLevel = 1;
                conversation.visibility = 1;
                // write copies writeLevel for the broadcast and becomes 1 only when the RW value
                // is "RW", ignoring case.
                int write = 0;
                    if (priv.getString(writeKey).equalsIgnoreCase("RW")) {
                        conversation.writeLevel = 1;
                    write = 1;
                    }
                    if (priv.getString(archivalKey).equalsIgnoreCase("N")) {
                            conversation.archiveLevel = 0;
                        }
                        if (priv.getString(adminKey).equalsIgnoreCase("Y")) {
                            conversation.adminLevel = 1;
                        }

                        if (priv.getString(visibilityKey).equalsIgnoreCase("N")) {
                            conversation.visibility = 0;
                        }

                        try {
                            String crTime = priv.getString(crtimeKey);
                            conversation.createdTime = Long.parseLong(crTime);
                        }
                        catch(NumberFormatException e) {
                            e.printStackTrace();
                        }
            array.add(conversation);

            // A failed save is caught on its own, so the broadcast below is still sent.
            try {
                Conversation.saveOrUpdateAll(context, array);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

                String cid = cname;
                String msgText = convJson.get("msg").toString();
                String convName = conv_name;

            Intent intent = new Intent();
            intent.setAction("chatBroadcast");
            intent.setPackage(context.getPackageName());
            intent.putExtra("cid", cid);
            intent.putExtra("type", 5);
            intent.putExtra("sender", invitedBy);
            intent.putExtra("mtext", msgText);
            intent.putExtra("convid", cid);
            intent.putExtra("write", write);
            intent.putExtra("name", convName);

            context.sendOrderedBroadcast(intent, null);
            } catch(JsonException e){
                e.printStackTrace();
            }
        }

    /**
     * Always returns 0. Null topics, topics containing "daily", "break" or "happeningnow", and
     * those containing "topic." or "guru." are ignored; otherwise the inner "message" object picks
     * a handler by "type". For example data {"message":{"type":"chat_read",...}} calls markAsRead
     * when read_receipts is on.
     */
    @Override
    public int onMqttMessage(Context context, String data, String topic) {
        Log.d("Rediff_Mqtt", "NewsCenterMQTTListner:processMessage data = " + data.toString());
        if (topic == null) {
            return 0;
        }

        if (topic.contains("daily") || topic.contains("break") || topic.contains("happeningnow"))
        {
            return 0;
        }


        Log.d("processMessage", topic);

        if(topic.contains("topic.") || topic.contains("guru.")) {
            return 0;
        }


        Log.d("processMessage", "here: " + topic + " | " + data);
            Log.d("pushlistener ", data);

            try {
                // The expected shape is {"message":{"type":...,"conversation":{"conv":{...}}}},
                // because handlers read "conversation"."conv" from the inner object kept here.
                conversationJson = new JsonObject(data);
                conversationJson = conversationJson.getJsonObject("message");
                category = conversationJson.get("type").toString();
                // A type not named in this chain is parsed but nothing else happens.
                if (category.equals("conversation")) handleConversation(context);
                else if (category.equals("invite")) handleInvite(context);
                else if(category.equals("chat_invite")) handleChatInvite(context);
                else if(category.equals("chat_received")) markAsReceived(context);
                else if(category.equals("chat_read")) {
                    // read_receipts defaults to true; when it is false, incoming read receipts are
                    // not applied at all.
                    boolean send_status = RediffApplication.appHelper.getBoolean("read_receipts", true);
                    if (send_status)
                        markAsRead(context);
                }
                else if(category.equals("adduser")) {
                    // Lowercase "adduser" and "edituser" as the message type go to
                    // handleUserUpdate, while uppercase ADDUSER and EDITUSER inside a
                    // "conversation" payload go through handleConversation.
                    handleUserUpdate(context);
                }
                else if(category.equals("edituser")) {
                    handleUserUpdate(context);
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        return 0;
    }

    /**
     * Handles a live chat invite only when its userName is not the current account's email: it
     * reads the conversation's write level and name, stores the invite with status 0, and
     * broadcasts type 6 with a formatted invite text and the new row's id.
     */
    public final void handleChatInvite(Context context)
    {
        try {
            JsonObject convJson = conversationJson.getJsonObject("conversation").getJsonObject("conv");

            String to = convJson.get("userName").toString();
            String from = convJson.get("senderName").toString();
            String convid = convJson.get("cid").toString();
            String title = convJson.get("title").toString();
            String time = convJson.get("timeStamp").toString();
            String currentUser = RediffApplication.appHelper.getString("email", "");

            Log.d("processChatInvitation", currentUser + " | " + to);
            if(!currentUser.equals(to)) {
                Cursor cursor = context.getContentResolver().query(ConversationListProvider.contentUri, new String[]{"write", "name"}, "cid=?", new String[]{convid}, null);
                int write = 0;
                String convName = "";
                // With no conversation row, a cid containing "1_1" gets write 1 and any other cid
                // keeps 0, with an empty name.
                if (cursor.moveToNext()) {
                    write = cursor.getInt(cursor.getColumnIndex("write"));
                    convName = cursor.getString(cursor.getColumnIndex("name"));
                } else if (convid.contains("1_1")) {
                    write = 1;
                }
                if (!cursor.isClosed())
                    cursor.close();


                ContentValues contentValues = new ContentValues();
                contentValues.put("convid", convid);
                contentValues.put("status", 0);
                contentValues.put("time", time);
                contentValues.put("title", title);
                contentValues.put("senderName", from);
                contentValues.put("userName", to);

                // The new row's id is taken from the last path segment of the returned URI and
                // passed on as "rowid".
                Uri uri_result = context.getContentResolver().insert(ChatInviteProvider.contentUri, contentValues);
                Log.d("lastpathsegment", uri_result.getLastPathSegment());
                Calendar calendar = Calendar.getInstance();
                // timeStamp is read as milliseconds; a value that is not a number throws
                // NumberFormatException, which the JsonException catch below does not handle.
                calendar.setTimeInMillis(Long.valueOf(time));
                Date date = calendar.getTime();
                // SimpleDateFormat uses the device's default locale and time zone, so the same
                // timeStamp can show a different text on another device.
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String dateText = dateFormat.format(date);
                String msgText = "You have been invited for live chat on " + dateText + " by " + from;
                Intent intent = new Intent();
                intent.setAction("chatBroadcast");
                intent.setPackage(context.getPackageName());
                intent.putExtra("cid", convid);
                intent.putExtra("convname", convName);
                intent.putExtra("write", write);
                intent.putExtra("rowid", uri_result.getLastPathSegment());
                // Type 6 tells receivers this is a live chat invite; its text travels under "msg"
                // instead of the "mtext" key of the message broadcasts.
                intent.putExtra("type", 6);
                intent.putExtra("msg", msgText);


                context.sendOrderedBroadcast(intent, null);
            }
        }
        catch(JsonException e)
        {
            e.printStackTrace();
        }
    }
    }
