/*
 * Parses a server reply that lists one conversation's messages, turns each entry into a
 * ChatMessage with read and delivery ticks, stores the page and refreshes that conversation's row.
 * parseObject first checks the reply status and paging fields. An empty page that still has more
 * messages is retried through the service, up to three consecutive times; after that the request
 * is queued for later. For a non-empty page it parses every entry, and for one-to-one or type-0
 * conversations it walks the page backwards in updateReceipts to fill in older ticks, then saves
 * everything. The static timestamp and paging fields are shared by every instance and tie the
 * per-message status pass to the later receipt walk, so processReadAndDeliveryStatus must run for
 * a page before updateReceipts reads them.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.jallenor.android.enterprisechat.R;
import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.PendingReadDelReqProvider;
import com.jallenor.androidlib.RediffApplication;

import app.call.CallUtils;
import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.chat.message.PendingRequest;
import app.chat.message.UserInfo;
import app.chat.message2.ChatUtils;
import app.chat.message2.MessageStatusWriter;
import app.chat.message2.ServiceHelper;
import app.helpers.AppUtils;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;
import app.newscenter.service.NewsCenterBinder;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance is bound to one conversation id and collects that conversation's parsed messages
 * in messages. Only object replies are handled; parseArray yields null.
 */
public class MessageListParser extends SettingsParser<ResponseType> {
    /**
     * Used as the cid in every provider query and update. A "_1_1_" substring marks a one-to-one
     * conversation in the checks below.
     */
    public String conversationId;
    public Context context;
    /**
     * Zero, the value the two-argument constructor leaves, turns notifications off. Otherwise only
     * messages newer than this time that are not already stored raise showChatNotification.
     */
    public long lastSyncTime = 0;

    /**
     * Static, so one value is shared by all instances and by the static status method.
     * processReadAndDeliveryStatus sets it to the ts of the last read_status entry it walks, and
     * updateReceipts later uses it for the receipts it derives. The parse loop resets it to 0 for
     * each message of a conversation that is not one-to-one.
     */
    public static long lastReadTs;
    /**
     * Shared like lastReadTs: set from the last delivery_status entry walked, and used by
     * updateReceipts for derived delivery receipts.
     */
    public static long lastDeliveryTs;
    /**
     * Grows by each reply's limit. Every path through parseObject resets it to 0 except the
     * empty-page retry, so a nonzero value only survives while such a retry is pending.
     */
    public static int pendingOffset;
    /**
     * Counts consecutive empty-page retries across calls, since it is static. It is reset whenever
     * a page has entries, lacks a count, is queued or the retry fails.
     */
    public static int loadMoreAttempts;
    /**
     * In a one-to-one conversation, holds the id of the last message in page order sent by the
     * other user. updateReceipts treats reaching it as the point from which earlier own messages
     * count as read.
     */
    public String otherUserLastMsgId = "";
    /**
     * Id of the last own message in page order whose status is read or received. It marks where
     * updateReceipts starts treating earlier own messages as delivered.
     */
    public String selfLastMsgId = "";

    /**
     * Filled in server order by parseObject only. updateReceipts walks it from the end and
     * saveMessages stores it, so entries from an earlier call on the same instance would stay in
     * it.
     */
    public ArrayList<ChatMessage> messages;
    /**
     * Id of the last own message in page order already marked read. It is the read marker for
     * updateReceipts.
     */
    public String lastReadMsgId = "";

    /**
     * Leaves lastSyncTime at 0, so parsing through this instance never raises notifications.
     */
    public MessageListParser(Context context, String str) {
        messages = new ArrayList<ChatMessage>();
        this.context = context;
        conversationId = str;

    }

    /**
     * Returns a ServerResponse on every path. Returns before the message loop only happen for a
     * non-success status, an empty page or a JsonException. The outcome is carried by success, the
     * error string and the error code: 1 for a bad message entry, 3 for a JsonException.
     */
    @Override
    public ResponseType parseObject(JsonObject json) {
        // Starts with default values. Each branch below sets success explicitly before returning.
        ServerResponse response = new ServerResponse();
        // Only used as the error text when a JsonException is caught.
        String serverMessage = context.getString(R.string.login_error);

        ChatUtils.writeLog(context, "a.k.a.a.m.m0", "getMsgs resp - " + json.toString());
        try {
            // Falls back to "DefaultUser" when no email is stored. Sender comparisons use
            // equalsIgnoreCase, so letter case in addresses does not matter.
            String myEmail = RediffApplication.appHelper.getString("email", "DefaultUser");

            int limit = 0;
            int offset = 0;
            String hasMoreMessages = "";
            String convStatus = "";

            // Read before anything is saved, so the check on the last-message summary compares
            // against the stored state from before this page.
            ChatMessage prevChatMessage = ChatMessage.getLatestMessageForConversation(context, conversationId);
            JsonObject jsonConv = json.getJsonObject("conv");
            convStatus = jsonConv.getString("status");

            // A non-success status is still reported with success true and the server's status and
            // message. Nothing is written, and the paging counters are left as they were.
            if (!jsonConv.getString("status").equalsIgnoreCase("success")) {
                String statusMessage = jsonConv.optString("message");
                response.setStatusMessage(jsonConv.optString("status"));
                response.setResMessage(statusMessage);
                response.setSuccess(true);
                return response;
            }


            if (jsonConv.has("hasmoremsg")) {
                hasMoreMessages = jsonConv.getString("hasmoremsg");
            }

            if (jsonConv.has("offset")) {
                // offset and limit arrive as strings and are parsed with Integer.parseInt. A
                // missing key leaves the value at 0.
                offset = Integer.parseInt(jsonConv.getString("offset"));
            }
            if (jsonConv.has("limit")) {
                limit = Integer.parseInt(jsonConv.getString("limit"));
                // Only a reply carrying limit moves pendingOffset. For example, two consecutive
                // empty pages with limit 20 leave it at 40.
                pendingOffset = pendingOffset + limit;
            }

            if (jsonConv.has("count")) {
                // count 0 together with hasmoremsg decides among retrying, queuing, finishing and
                // failing. Any other count falls through to normal parsing.
                int count = jsonConv.getInt("count");
                if (count == 0) {
                    if (hasMoreMessages.equalsIgnoreCase("Y")) {
                        // empty page while more messages exist: request the next offset again
                        if (loadMoreAttempts < 3) {
                            // Because the counter is static, attempts 0, 1 and 2 each retry. The
                            // fourth consecutive empty page takes the queue branch instead.
                            try {
                                Bundle params = new Bundle();
                                params.putString("cid", conversationId);
                                params.putString("nowmsgid", "");
                                // The next page starts after this one. For example, offset 40
                                // with limit 20 requests offset "60".
                                params.putString("offset", String.valueOf(offset + limit));

                                // Counted before the session opens, so a later reply sees this
                                // attempt even if openSession does not return normally.
                                loadMoreAttempts++;
                                // The new session's result replaces this page's response. For the
                                // empty page, nothing further runs: there is no hasmore update and
                                // no save.
                                return ((NewsCenterBinder) ServiceHelper.getService()).openSession(
                                        SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal(), params, true);

                            } catch (Exception localException2) {
                                // On a failed retry both counters go back to 0, so the next empty
                                // page starts a fresh sequence of three.
                                loadMoreAttempts = 0;
                                pendingOffset = 0;
                                ChatUtils.writeLog(context, "a.k.a.a.m.m0", "Error while fetching load more data again - " + localException2.getLocalizedMessage());
                                response.setSuccess(false);
                                response.setErrorString("local exception - " + localException2.getLocalizedMessage());

                                return response;
                            }

                        } else {
                            // too many attempts: queue the request for later
                            PendingRequest pendingRequest = new PendingRequest();
                            // The request is saved only when hasDeliveryRequest reports none for
                            // this conversation. The message-id field carries the next offset, for
                            // example "60" for offset 40 and limit 20.
                            if (!pendingRequest.hasDeliveryRequest(context, conversationId)) {


                                pendingRequest.setConversationId(conversationId);
                                pendingRequest.setMessageId(String.valueOf(offset + limit));
                                pendingRequest.setRetryCount(0);

                                pendingRequest.setRequestType(SyncAdapter.SyncType.CONV_GET_MESSAGE_LIST_NEW.ordinal());
                                pendingRequest.save(context);
                            }
                            // After queuing, no return follows. Execution continues to the hasmore
                            // update with "Y" and then to the message loop over whatever the array
                            // holds.
                            loadMoreAttempts = 0;
                            pendingOffset = 0;
                        }
                    } else {
                        // Everything older is loaded: the conversation's hasmore flag is cleared
                        // and success is returned without parsing the empty array.
                        if (hasMoreMessages.equalsIgnoreCase("N")) {
                            loadMoreAttempts = 0;
                            pendingOffset = 0;
                            ContentValues value = new ContentValues();
                            value.put("hasmore", 0);
                            context.getContentResolver().update(ConversationListProvider.contentUri, value,
                                    "cid=?", new String[]{conversationId});
                            response.setSuccess(true);
                            response.setResMessage("Done loading all the previous message");
                            return response;
                        } else {
                            // count 0 with hasmoremsg missing or neither "Y" nor "N" is reported
                            // as a failure, and nothing is written.
                            loadMoreAttempts = 0;
                            pendingOffset = 0;
                            response.setSuccess(false);
                            response.setErrorString("Unable to Load more messages.");
                            return response;
                        }

                    }
                } else {
                    // A page with entries ends any retry sequence.
                    loadMoreAttempts = 0;
                    pendingOffset = 0;
                }

            } else {
                // Without a count key, the counters are reset and the page is parsed normally.
                loadMoreAttempts = 0;
                pendingOffset = 0;
            }

            // hasmore becomes 1 only for "Y" in any case. Anything else, including a missing key,
            // stores 0.
            ContentValues value = new ContentValues();
            if (hasMoreMessages.equalsIgnoreCase("Y")) {
                value.put("hasmore", 1);
            } else {
                value.put("hasmore", 0);
            }
            context.getContentResolver().update(ConversationListProvider.contentUri, value,
                    "cid=?", new String[]{conversationId});

            JsonArray jsonArray = jsonConv.getJsonArray("conversations");

            ChatUtils.writeLog(context, "a.k.a.a.m.m0", "conv length - " + jsonArray.length());

            String newCommentId = "";
            long chatMessagetime = 0;
            String chatmessageText = "";

            // Stays -1 when the array is empty. The receipt step after the loop then depends only
            // on the conversation id.
            int conversationType = -1;

            // Entries are processed in array order. The trackers below end up holding the last
            // qualifying message in that order, not the newest by time.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {

                    JsonObject jsonMOBJ = jsonArray.getJsonObject(i);
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setConversationId(conversationId);


                    // chat message set the sender
                    String mysender = jsonMOBJ.getString("sender");
                    chatMessage.setSender(mysender);

                    // The display name comes from the contact lookup for the sender address.
                    String senderName = JournalismApplication.getContactName(context, mysender);
                    chatMessage.setSenderName(senderName);


                    // message attachment
                    if (jsonMOBJ.optString("attachment", "N").equals("N")) {
                        chatMessage.setAttachment(0);

                    } else {
                        chatMessage.setAttachment(1);

                        String attachmentName = jsonMOBJ.getString("attachment_name");
                        chatMessage.setAttachmentName(attachmentName);

                        // The download path is built from the conversation id, message id and
                        // attachment name.
                        chatMessage.setAttachmentPath(
                                JournalismApplication.buildAttachmentUrl(conversationId,
                                        jsonMOBJ.getString("messageid"), jsonMOBJ.getString("attachment_name")));


                        chatMessage.setAttachmentSize(jsonMOBJ.getString("attachment_size"));
                        if (jsonMOBJ.has("attachment_deleted")) {
                            chatMessage.setAttachmentDeleted(jsonMOBJ.getString("attachment_deleted"));
                        }

                        String attachmentType = jsonMOBJ.getString("attachment_type");
                        // A generic octet-stream type is replaced with a type guessed from the
                        // file name. A ".heic" extension in any case is forced to image/jpeg; for
                        // example "IMG_1.HEIC" yields ".HEIC", which matches.
                        if ("application/octet-stream".equalsIgnoreCase(attachmentType) && attachmentName != null) {
                            // Hence calculate mime-type and set it;
                            String mime = ChatUtils.getMimeTypeFor(context, attachmentName);
                            if (-1 != attachmentName.lastIndexOf(".")
                                    && attachmentName.substring(attachmentName.lastIndexOf(".")).toLowerCase().equalsIgnoreCase(".heic")) {
                                mime = "image/jpeg";
                            }
                            chatMessage.setAttachmentType(mime);
                        } else {
                            chatMessage.setAttachmentType(attachmentType);
                        }
                    }

                    chatMessage.setMessageId(jsonMOBJ.getString("messageid"));
                    chatMessage.setMessageText(jsonMOBJ.getString("text"));
                    // time is sent as a string and parsed to a long. It drives both the
                    // newest-message tracking and the notification check.
                    chatMessage.setTime(Long.parseLong(jsonMOBJ.getString("time")));
                    chatMessage.setSelf(jsonMOBJ.getString("self"));
                    chatMessage.setVisible(jsonMOBJ.getString("visible"));


                    if (jsonMOBJ.has("replyto")) {
                        chatMessage.setReplyMessageId(jsonMOBJ.getString("replyto"));
                    }
                    // URL content.
                    if (jsonMOBJ.has("url")) {
                        chatMessage.setUrl(jsonMOBJ.getString("url"));
                    }
                    if (jsonMOBJ.has("urltitle")) {
                        chatMessage.setUrlTitle(jsonMOBJ.getString("urltitle"));

                    }

                    if (jsonMOBJ.has("urlimage")) {
                        chatMessage.setUrlImage(jsonMOBJ.getString("urlimage"));
                    }


                    // set the message status
                    conversationType = Conversation.getConversationType(
                            context.getContentResolver(), conversationId);


                    // For conversation type 2, messages from others are marked received and read
                    // outright, and own messages keep their default status. For every other type,
                    // processReadAndDeliveryStatus sets the ticks and also writes per-member
                    // receipts.
                    String sender = chatMessage.getSender();

                    if (conversationType == 2
                            && !sender.equalsIgnoreCase(myEmail)) {
                        chatMessage.setReceivedStatus("Y");
                        chatMessage.setReadStatus("Y");
                    } else if (conversationType == 2) {
                        // own message in this conversation type: status is left untouched
                    } else {
                        // hence need to process in old way for read and delivery status
                        processReadAndDeliveryStatus(context, jsonMOBJ, chatMessage);

                    }

                    // find out if this is the case that we are processing 1-1 conversation;
                    if (null == conversationId || !conversationId.contains("_1_1_")) {
                        // Outside one-to-one conversations, all markers are cleared for every
                        // message. updateReceipts then starts with empty marker ids and zero
                        // timestamps.
                        selfLastMsgId = "";
                        lastDeliveryTs = 0;
                        lastReadMsgId = "";
                        lastReadTs = 0;
                        otherUserLastMsgId = "";
                    } else {
                        // populate the data;
                        if ("Y".equalsIgnoreCase(chatMessage.getSelf().trim())) { // Its self message
                            // An own read message moves both the read marker and the delivery
                            // marker. An own message that is only received moves the delivery
                            // marker alone.
                            if ("Y".equalsIgnoreCase(chatMessage.getReadStatus())) {
                                lastReadMsgId = chatMessage.getMessageId();
                                selfLastMsgId = chatMessage.getMessageId();
                            }
                            if ("Y".equalsIgnoreCase(chatMessage.getReceivedStatus())) {
                                selfLastMsgId = chatMessage.getMessageId();
                            }
                        } else {
                            // The last other-user message in page order becomes the read marker
                            // for updateReceipts.
                            otherUserLastMsgId = chatMessage.getMessageId();
                        }
                    }

                    messages.add(chatMessage); // add it to the array list;


                    // Strict comparison keeps the first of equal times and skips time 0. For
                    // example, times 100, 300 and 200 leave the 300 message's id and text for the
                    // summary.
                    if (chatMessagetime < chatMessage.getTime()) {
                        chatMessagetime = chatMessage.getTime();
                        chatmessageText = chatMessage.getMessageText();
                        newCommentId = chatMessage.getMessageId();
                    }
                    // The existence check runs before saveMessages, so it sees only messages
                    // stored by earlier syncs. A message already stored gets no second
                    // notification.
                    if (lastSyncTime != 0 && lastSyncTime < chatMessage.getTime()) {
                        boolean chatMessageExists = ChatMessage.messageExists(context, chatMessage);
                        if (!chatMessageExists) {
                            MessageListParser.showChatNotification(context, chatMessage);
                        }
                    }
                } catch (Exception e) {
                    // One bad entry aborts the whole page with error code 1. Nothing from the page
                    // is saved, and the hasmore update already made stays.
                    ChatUtils.writeLog(context, "a.k.a.a.m.m0", "Get Messages Error - " + e.getLocalizedMessage());
                    ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.m0", "Get Messages Error - " + e.getLocalizedMessage());

                    response.setSuccess(false);
                    response.setErrorString("Unexpected Error, please try again later");
                    response.setErrorCode(1);
                    return response;
                }
            }

            // Receipt propagation runs for type-0 conversations or ids containing "_1_1_". It
            // needs the other member's address from userlist.
            if (conversationType == 0 || (conversationId != null && conversationId.contains("_1_1_"))) {
                // userlist is a comma-separated pair. If the first address equals myEmail, the
                // second is the other user; otherwise the first is. Any other count of entries
                // leaves otherUser empty.
                String userListStr = jsonConv.getString("userlist");
                String otherUser = "";
                if (userListStr != null && !"".equalsIgnoreCase(userListStr.trim())) {
                    String[] userArray = userListStr.split(",");
                    if (userArray != null && userArray.length == 2) {
                        if (myEmail.equalsIgnoreCase(userArray[0])) {
                            otherUser = userArray[1];
                        } else {
                            otherUser = userArray[0];
                        }
                    }
                }
                // Runs before saveMessages, so the ticks it sets on the in-memory messages are
                // stored along with them.
                updateReceipts(myEmail, otherUser);
            }
            // Saves the whole page in one call. An empty page passes an empty list.
            ChatMessage.saveMessages(context, messages);

            // The last-message summary is rewritten unless the stored one has visible "N" and
            // the same id as the newest message in this page.
            if (prevChatMessage == null || prevChatMessage.getVisible() == null
                    || !"N".equalsIgnoreCase(prevChatMessage.getVisible())
                    || !newCommentId.equalsIgnoreCase(prevChatMessage.getMessageId())) {
                // Built only from the newest time, text and id found in the loop. If no entry had
                // a positive time, the id and text stay empty and the time stays 0.
                ChatMessage latestChatMessage = new ChatMessage();
                latestChatMessage.setTime(chatMessagetime);
                latestChatMessage.setConversationId(conversationId);
                latestChatMessage.setMessageText(chatmessageText);
                latestChatMessage.setMessageId(newCommentId);
                ChatMessage.updateConversationTimeStamp(context, latestChatMessage, false);
            }

            // convStatus holds the conv status string, which is always "success" at this
            // point.
            response.setStatusMessage(convStatus);
            Log.d("journo", "Chat message parser success");
            response.setSuccess(true);
        } catch (JsonException e) {
            // Any JsonException ends parsing with error code 3 and the login_error string.
            // Messages parsed so far are not saved.
            ChatUtils.writeLog(context, "a.k.a.a.m.m0", "get messages error 1 - " + e.getLocalizedMessage());
            response.setSuccess(false);
            response.setErrorString(serverMessage);
            response.setErrorCode(3);
            return response;
        }


        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray arr) {
        // Array replies are not parsed: callers always get null here.
        return null;

    }

    /**
     * Builds a single message from a JsonObject by checking keys in its map, leaving defaults for
     * missing keys. Text defaults to "" and attachment to 0. It neither adds the message to
     * messages nor saves it. Any exception is logged and null is returned.
     */
    public ChatMessage parseChatMessage(JsonObject jsonObject) {

        try {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.conversationId = conversationId;
            if (jsonObject.map.containsKey("messageid")) {
                chatMessage.messageId = jsonObject.get("messageid").toString();
            }

            if (jsonObject.map.containsKey("senderName")) {
                chatMessage.senderName = jsonObject.get("senderName").toString();
            }
            if (jsonObject.map.containsKey("sender")) {
                chatMessage.sender = jsonObject.get("sender").toString();
                // The sender name is chosen in this order: the senderName key if non-blank, then
                // the contact lookup if non-blank, then the raw sender address.
                if (chatMessage.senderName == null || "".equalsIgnoreCase(chatMessage.senderName.trim())) {
                    String senderName = JournalismApplication.getContactName(context,
                            jsonObject.get("sender").toString());
                    if (senderName != null && !"".equalsIgnoreCase(senderName.trim())) {
                        chatMessage.senderName = senderName;
                    } else {
                        chatMessage.senderName = jsonObject.get("sender").toString();
                    }
                }
            }
            if (jsonObject.map.containsKey("attachment")) {
                if (jsonObject.get("attachment").toString().equals("N")) {

                    chatMessage.attachment = 0;
                } else {
                    chatMessage.attachment = 1;
                    if (jsonObject.map.containsKey("attachment_name")) {
                        String attachmentName = jsonObject.get("attachment_name").toString();
                        chatMessage.setAttachmentName(attachmentName);
                        // The path is set only when attachment_name is present. The type is set
                        // only when attachment_type is also present.
                        chatMessage.setAttachmentPath(
                                JournalismApplication.buildAttachmentUrl(conversationId,
                                        jsonObject.get("messageid").toString(),
                                        jsonObject.get("attachment_name").toString()));
                        if (jsonObject.map.containsKey("attachment_type")) {
                            String attachmentType = jsonObject.get("attachment_type").toString();
                            // Same mime correction as in parseObject: octet-stream is replaced by
                            // a guess from the name, and ".heic" becomes image/jpeg.
                            if ("application/octet-stream".equalsIgnoreCase(attachmentType) && attachmentName != null) {
                                // Hence calculate mime-type and set it;
                                String mime = ChatUtils.getMimeTypeFor(context, attachmentName);
                                if (-1 != attachmentName.lastIndexOf(".")
                                        && attachmentName.substring(attachmentName.lastIndexOf(".")).toLowerCase().equalsIgnoreCase(".heic")) {
                                    mime = "image/jpeg";
                                }
                                chatMessage.setAttachmentType(mime);

                            } else {
                                chatMessage.setAttachmentType(attachmentType);
                            }
                        }
                    }

                    if (jsonObject.map.containsKey("attachment_size")) {
                        chatMessage.setAttachmentSize(jsonObject.get("attachment_size").toString());
                    }
                    if (jsonObject.map.containsKey("attachment_deleted")) {
                        chatMessage.setAttachmentDeleted(jsonObject.get("attachment_deleted").toString());
                    }
                }

            } else {
                chatMessage.attachment = 0;
            }
            if (jsonObject.map.containsKey("text")) {
                chatMessage.messageText = jsonObject.get("text").toString();
            } else {
                chatMessage.messageText = "";
            }
            if (jsonObject.map.containsKey("time")) {
                // time is parsed from its string form. A non-numeric value throws and falls to the
                // catch, so the method returns null.
                chatMessage.time = Long.parseLong(jsonObject.get("time").toString());
            }
            if (jsonObject.map.containsKey("self")) {
                chatMessage.self = jsonObject.get("self").toString();
            }


            if (jsonObject.map.containsKey("visible")) {
                chatMessage.visible = jsonObject.get("visible").toString();
            }

            if (jsonObject.map.containsKey("replyto")) {
                chatMessage.replyMessageId = jsonObject.get("replyto").toString();
            }
            // URL content.
            if (jsonObject.map.containsKey("url")) {
                chatMessage.url = jsonObject.get("url").toString();
            }
            if (jsonObject.map.containsKey("urltitle")) {
                chatMessage.urlTitle = jsonObject.get("urltitle").toString();

            }

            if (jsonObject.map.containsKey("urlimage")) {
                chatMessage.urlImage = jsonObject.get("urlimage").toString();
            }
            // This can also write per-member receipts and delete pending receipt requests as a
            // side effect, not just set the two status fields.
            processReadAndDeliveryStatus(context, jsonObject, chatMessage);
            return chatMessage;
        } catch (Exception e) {
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("getChatMessageModel"), ChatUtils.LogLevel.ERROR, "a.k.a.a.m.m0");
        }

        return null;

    }

    /**
     * Walks messages from last to first and carries two flags. Own messages met after the read
     * point become read and received with a receipt stamped lastReadTs; after only the delivery
     * point they become received, stamped lastDeliveryTs. The marker checks run after the update
     * for the same message, so a marker message itself is not changed. For example, in [A own, B
     * own, C other] with C as otherUserLastMsgId, reaching C sets both flags, then B and A become
     * read.
     */
    public final void updateReceipts(String myEmail, String otherUser) {

        HashMap<String, UserInfo> userInfoHashMap = new HashMap<String, UserInfo>();
        boolean readReached = false;
        boolean deliveryReached = false;
        // walk the messages from the last to the first
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage chatMessage = messages.get(i);
            String messageId = chatMessage.messageId;
            // Only own messages receive derived ticks. Other users' messages can only serve as the
            // read marker.
            if (myEmail.equalsIgnoreCase(chatMessage.sender)) {
                // now we need to calculate the ticks.
                if (readReached
                        && !"Y".equalsIgnoreCase(String.valueOf(chatMessage.readStatus).trim())) {
                    // delivery or read rec  calculated put into table.
                    chatMessage.readStatus = "Y";
                    chatMessage.receivedStatus = "Y";

                    // Entries are keyed by message id, so each message yields one receipt entry
                    // for otherUser in this walk.
                    UserInfo userInfo = userInfoHashMap.get(messageId);
                    userInfo = updateReceiptEntry(userInfo, conversationId, messageId, otherUser, lastReadTs, true);
                    userInfoHashMap.put(messageId, userInfo);

                    if (!"Y".equalsIgnoreCase(String.valueOf(chatMessage.receivedStatus).trim())) {
                        chatMessage.receivedStatus = "Y";

                        userInfo = userInfoHashMap.get(messageId);
                        userInfo = updateReceiptEntry(userInfo, conversationId, messageId, otherUser, lastDeliveryTs, false);
                        userInfoHashMap.put(messageId, userInfo);
                    }
                } else if (deliveryReached
                        && !"Y".equalsIgnoreCase(String.valueOf(chatMessage.receivedStatus).trim())) {
                    // delivery or read rec  calculated put into table.
                    chatMessage.receivedStatus = "Y";
                    UserInfo userInfo = userInfoHashMap.get(messageId);
                    userInfo = updateReceiptEntry(userInfo, conversationId, messageId, otherUser, lastDeliveryTs, false);
                    userInfoHashMap.put(messageId, userInfo);
                }

                // now we need to check if this is the last message read.
                if (!readReached && lastReadMsgId.equalsIgnoreCase(messageId)) {
                    readReached = true;
                    deliveryReached = true;
                }
                // last own message known as delivered
                if (!deliveryReached && selfLastMsgId.equalsIgnoreCase(messageId)) {
                    deliveryReached = true;
                }
            } else if (!readReached && otherUserLastMsgId.equalsIgnoreCase(messageId)) {
                // this is case where we read message sent by other user;
                readReached = true;
                deliveryReached = true;
            }
        }

        // Writes one batch only when at least one entry was derived, so a page with no new ticks
        // causes no write.
        if (userInfoHashMap.values() != null && userInfoHashMap.values().size() > 0) {
            new MessageStatusWriter(context).saveMessageStatuses(userInfoHashMap.values());
        }
    }

    /**
     * Reuses the given entry or creates one, then stamps conversation, message and user. read true
     * sets both flag pairs to "Y" with the same timestamp; read false sets only flagA and count.
     * For example, a read with ts 5000 gives flagA = flagB = "Y" and count = total = 5000. The
     * same object is returned.
     */
    public static UserInfo updateReceiptEntry(UserInfo userInfo, String conversationId, String messageId,
                                              String otherUser, long readTS, boolean read) {


        if (userInfo == null) {
            userInfo = new UserInfo();
        }

        userInfo.title = conversationId;
        userInfo.subtitle = messageId;
        userInfo.imageUrl = otherUser;
        userInfo.url = otherUser;
        if (read) {
            userInfo.flagB = "Y";
            userInfo.total = readTS;

            userInfo.flagA = "Y";
            userInfo.count = readTS;

        } else {
            userInfo.flagA = "Y";
            userInfo.count = readTS;
        }
        return userInfo;
    }


    /**
     * Static and used per message by both parse paths. For an own message, the reply's read and
     * delivery lists decide the ticks and become per-member receipt entries. For another user's
     * message, the ticks depend on whether the current user appears in those lists, and matching
     * pending receipt requests are deleted. Any exception is logged and the message is returned as
     * far as it was updated.
     */
    public static ChatMessage processReadAndDeliveryStatus(Context context, JsonObject jsonMOBJ,
                                                           ChatMessage chatMessage) {

        try {
            String myEmail = RediffApplication.appHelper.getString("email", "DefaultUser");

            String sender = chatMessage.sender;
            // Without a sender neither path can decide ownership, so the message is returned
            // unchanged.
            if (null == sender) {
                return chatMessage;
            }
            String conversationId1 = chatMessage.conversationId;
            String messageId1 = chatMessage.messageId;

            if (sender.equalsIgnoreCase(myEmail)) {

                // collect the read and delivery receipts of the other members
                HashMap<String, UserInfo> userInfoHashMap = new HashMap<String, UserInfo>();

                // The number of other members a message must reach: 1 in a one-to-one
                // conversation, otherwise total_user minus 1 from the conversation row. It is 0
                // when the row is missing or the query fails.
                int convUserCount = 0;
                // number of other members in the conversation
                if (conversationId1.contains("_1_1_")) {
                    convUserCount = 1;
                } else {
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(ConversationListProvider.contentUri,
                                new String[]{"total_user"},
                                "cid=?",
                                new String[]{conversationId1},
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int totalUser = cursor.getInt(cursor.getColumnIndex("total_user"));
                            convUserCount = totalUser - 1;
                            cursor.close();
                        }
                    } catch (Exception e1) {
                        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "a.k.a.a.m.m0", "processForReadAndDeliveryStatus - cursor count - " + e1.getLocalizedMessage());
                        convUserCount = 0;
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

                if (jsonMOBJ.map.containsKey("read_status")) {
                    JsonArray jsonArray = jsonMOBJ.getJsonArray("read_status");
                    // Read needs a non-empty list at least as long as the member count. For
                    // example, with total_user 5 the count is 4, so three read entries leave the
                    // message unread and not received.
                    if (jsonArray.length() > 0 && jsonArray.length() >= convUserCount) {
                        chatMessage.readStatus = "Y";
                        chatMessage.receivedStatus = "Y";
                    } else {
                        chatMessage.readStatus = "N";
                        chatMessage.receivedStatus = "N";
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JsonObject jsonMOBJ1 = (JsonObject) jsonArray.get(i);
                        String email = jsonMOBJ1.get("email").toString();
                        long ts = jsonMOBJ1.getLong("ts");
                        // Ends holding the ts of the last entry in array order, not the largest.
                        lastReadTs = ts;

                        // Entries are keyed by email, so a member's read entry and delivery entry
                        // merge into one UserInfo.
                        UserInfo userInfo = userInfoHashMap.get(email);
                        userInfo = updateReceiptEntry(userInfo, conversationId1, messageId1, email, ts, true);
                        userInfoHashMap.put(email, userInfo);
                    }

                    // delivery_status is only consulted here when read_status was present. It can
                    // raise received to "Y" but never lowers it.
                    if (jsonMOBJ.map.containsKey("delivery_status")) {
                        jsonArray = jsonMOBJ.getJsonArray("delivery_status");
                        if (jsonArray.length() > 0
                                && jsonArray.length() >= convUserCount) {

                            chatMessage.receivedStatus = "Y";
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JsonObject jsonMOBJ1 = (JsonObject) jsonArray.get(i);
                            String email = jsonMOBJ1.get("email").toString();
                            long ts = jsonMOBJ1.getLong("ts");
                            lastDeliveryTs = ts;
                            UserInfo userInfo = userInfoHashMap.get(email);
                            userInfo = updateReceiptEntry(userInfo, conversationId1, messageId1, email, ts, false);
                            userInfoHashMap.put(email, userInfo);
                        }
                    }
                } else if (jsonMOBJ.map.containsKey("delivery_status")) {
                    chatMessage.readStatus = "N";

                    JsonArray jsonArray = jsonMOBJ.getJsonArray("delivery_status");
                    // This branch has no non-empty check, so with a member count of 0 an empty
                    // delivery list still marks the message received.
                    if (jsonArray.length() >= convUserCount) {
                        chatMessage.receivedStatus = "Y";
                    } else {
                        chatMessage.receivedStatus = "N";
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JsonObject jsonMOBJ1 = (JsonObject) jsonArray.get(i);
                        String email = jsonMOBJ1.get("email").toString();
                        long ts = jsonMOBJ1.getLong("ts");
                        lastDeliveryTs = ts;
                        UserInfo userInfo = userInfoHashMap.get(email);
                        userInfo = updateReceiptEntry(userInfo, conversationId1, messageId1, email, ts, false);
                        userInfoHashMap.put(email, userInfo);
                    }
                } else {
                    // It means that read/delivery status is still not there
                    chatMessage.readStatus = "N";
                    chatMessage.receivedStatus = "N";
                }
                // Called on every own-message path, even when no entries were collected.
                new MessageStatusWriter(context).saveMessageStatuses(userInfoHashMap.values());

            } else {

                // The message is from someone else: its ticks reflect whether the current user
                // read or received it.
                final PendingRequest pendingRequest = new PendingRequest();


                String[] msgId_column = {"msgId"};


                // All msgId values from the pending table, ordered by id. A delete is attempted
                // only when this message's id is among them.
                List<String> MsgID_list = new ArrayList<>();
                if (context != null) {
                    Cursor cursor = context.getContentResolver().query(
                            PendingReadDelReqProvider.CONTENT_URI, msgId_column, null,
                            null, "id");

                    if (cursor != null) {
                        int msgId_columnIndex = cursor.getColumnIndex("msgId");

                        while (cursor.moveToNext()) {
                            String syncId = cursor.getString(msgId_columnIndex);
                            MsgID_list.add(syncId);
                        }
                        cursor.close();
                    }
                }


                if (jsonMOBJ.map.containsKey("read_status")) {
                    // The array is serialized and searched for myEmail as a substring, so no
                    // per-entry parsing is done on this path.
                    String readStatus = String.valueOf(jsonMOBJ.getJsonArray("read_status"));
                    if (!readStatus.isEmpty() && readStatus.contains(myEmail)) {
                        chatMessage.readStatus = "Y";
                        chatMessage.receivedStatus = "Y";

                        try {

                            // Once read, both the pending read receipt and the pending delivery
                            // receipt for this message are removed.
                            if (MsgID_list.contains(messageId1)) {
                                pendingRequest.deleteRequest(context, conversationId1,
                                        messageId1,
                                        SyncAdapter.SyncType.CONV_POST_MESSAGE_READRECEIPT.ordinal());

                                pendingRequest.deleteRequest(context, conversationId1,
                                        messageId1,
                                        SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal());
                            }

                        } catch (Exception e) {
                            // A failed delete is only logged. The ticks already set stay as they
                            // are.
                            ChatUtils.writeLog(context, "a.k.a.a.m.m0", "Unable to update pending table.");
                        }
                    } else {
                        chatMessage.readStatus = "N";
                        // Not read, so received depends only on the delivery list containing
                        // myEmail.
                        if (jsonMOBJ.map.containsKey("delivery_status")) {
                            String deliveryStatus = String.valueOf(jsonMOBJ.getJsonArray("delivery_status"));
                            if (!deliveryStatus.isEmpty() && deliveryStatus.contains(myEmail)) {
                                chatMessage.receivedStatus = "Y";
                                try {
                                    if (MsgID_list.contains(messageId1)) {

                                        pendingRequest.deleteRequest(context, conversationId1,
                                                messageId1,
                                                SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal());
                                    }
                                } catch (Exception e) {
                                    ChatUtils.writeLog(context, "a.k.a.a.m.m0", "Unable to update pending table.");
                                }
                            } else {
                                chatMessage.receivedStatus = "N";
                            }
                        } else {
                            chatMessage.receivedStatus = "N";
                        }
                    }
                } else if (jsonMOBJ.map.containsKey("delivery_status")) {
                    chatMessage.readStatus = "N";
                    String deliveryStatus = String.valueOf(jsonMOBJ.getJsonArray("delivery_status"));
                    if (!deliveryStatus.isEmpty() && deliveryStatus.contains(myEmail)) {
                        chatMessage.receivedStatus = "Y";
                        try {
                            if (MsgID_list.contains(messageId1)) {
                                pendingRequest.deleteRequest(context, conversationId1,
                                        messageId1,
                                        SyncAdapter.SyncType.CONV_POST_MESSAGE_DELIVERY.ordinal());
                            }
                        } catch (Exception e) {
                            ChatUtils.writeLog(context, "a.k.a.a.m.m0", "Unable to update pending table.");
                        }
                    } else {
                        chatMessage.receivedStatus = "N";
                    }
                } else {
                    // It means that read/delivery status is still not there
                    chatMessage.readStatus = "N";
                    chatMessage.receivedStatus = "N";
                }
            }
        } catch (Exception e) {
            // Fields set before the failure keep their values on the returned message.
            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("processForReadAndDeliveryStatus: "), ChatUtils.LogLevel.ERROR, "a.k.a.a.m.m0");
        }

        return chatMessage;
    }


    /**
     * The only constructor that sets lastSyncTime, so it is the one that lets parseObject raise
     * notifications for new messages.
     */
    public MessageListParser(Context c, String id, long lastSyncTime) {
        messages = new ArrayList<ChatMessage>();
        context = c;
        conversationId = id;
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Builds an ordered broadcast limited to this app's package, carrying the message fields as
     * extras. type is 5 when note is null and 17 for "DELETECONV". Any other note sends no type
     * extra.
     */
    public static void showChatNotification(Context context, ChatMessage chatMessage) {

        Intent intent = new Intent();
        intent.setAction("chatBroadcastShowNotification");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cid", chatMessage.conversationId);
        if (chatMessage.note == null) {
            intent.putExtra("type", 5);
        } else if ("DELETECONV".equalsIgnoreCase(chatMessage.note)) {
            intent.putExtra("type", 17);
        }
        intent.putExtra("sender", chatMessage.sender);
        intent.putExtra("mtext", chatMessage.messageText);
        intent.putExtra("convid", chatMessage.conversationId);
        intent.putExtra("attachment", chatMessage.attachment);
        intent.putExtra("senderName", chatMessage.senderName);

        String name = "";
        // A non-blank id without "_1_1" is treated as a group. Its title comes from the message
        // subject, or from CallUtils.getGroupName when the subject is empty; otherwise the sender
        // name is used.
        if (chatMessage.conversationId != null &&
                !"".equalsIgnoreCase(chatMessage.conversationId.trim()) &&
                !chatMessage.conversationId.contains("_1_1")) { // group message;
            name = chatMessage.subject;
            if (name == null || "".equalsIgnoreCase(name)) {
                name = CallUtils.getGroupName(context, chatMessage.conversationId);
            }
        } else {
            name = chatMessage.senderName;
        }
        intent.putExtra("isEdittedUserME", chatMessage.flagged);
        intent.putExtra("name", name);
        intent.putExtra("messageid", chatMessage.messageId);
        intent.putExtra("time", chatMessage.time);
        intent.putExtra("visible", chatMessage.visible);

        intent.putExtra("attachment_path", chatMessage.attachmentPath);
        intent.putExtra("attachment_name", chatMessage.attachmentName);
        intent.putExtra("attachment_size", chatMessage.attachmentSize);
        intent.putExtra("attachment_type", chatMessage.attachmentType);
        intent.putExtra("replymsgid", chatMessage.replyMessageId);

        // URL content.
        if (chatMessage.url != null && !"".equalsIgnoreCase(chatMessage.url.trim())) {
            intent.putExtra("url", chatMessage.url);
            intent.putExtra("url_title", chatMessage.urlTitle);
            intent.putExtra("url_image", chatMessage.urlImage);

        }

        int mywriteAccess = 0;


        // Reads the conversation's write flag for the receiver. It stays 0 if the query returns no
        // cursor.
        Cursor cursor = context.getContentResolver().query(ConversationListProvider.contentUri,
                new String[]{"write"},
                "cid=?",
                new String[]{chatMessage.conversationId},
                null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                mywriteAccess = cursor.getInt(
                        cursor.getColumnIndex("write"));

            } else {
                mywriteAccess = 1; // conversation not found: treat as writer
            }
            // The cursor is closed on both the found and the not-found path.
            cursor.close();
        }

        intent.putExtra("write", mywriteAccess);
        ChatUtils.writeLog(context, "MsgListPar", "showChatNotification intent fired");
        // Sent ordered with no receiver permission. Registered receivers get it in priority order.
        context.sendOrderedBroadcast(intent, null);


    }


}
