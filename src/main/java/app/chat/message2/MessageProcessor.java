/*
 * Turns incoming chat payloads into stored messages, receipt bookkeeping and Android broadcasts.
 * processMessage unwraps the inner "message" JSON and, for type "conversation", branches on the
 * nested conversation type: new messages, read and delivery receipts, added or edited users,
 * renames and deletions. Each branch fills a ChatMessage, writes it through ChatMessage and the
 * content providers, then passes it to showNotification or broadcastUiUpdate, which copy its
 * fields into intent extras. recordReceipt keeps one status row per participant and reports
 * whether nearly all participants have reached a status. processTypingEvent forwards typing events
 * through broadcastNameUpdate only when the conversation id matches
 * JournalismApplication.pendingEmail.
 */
package app.chat.message2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.call.CallUtils;
import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.exception.ServiceException;
import app.helpers.AppUtils;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.GroupChatMessageStatusProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes incoming chat messages and typing events.
 */
public class MessageProcessor {

    /**
     * Context behind every provider query, contact-name lookup and broadcast made by the instance
     * methods. The constructor sets it and nothing in this class reassigns it. Preference reads go
     * through RediffApplication.appHelper instead of this field.
     */
    public Context context;

    /**
     * Only stores the context and does no other setup. A null context fails later, at the first
     * query or broadcast that dereferences it.
     */
    public MessageProcessor(Context context){
        this.context = context;
    }

    /**
     * Only an inner "type" of "conversation" is acted on; any other type returns after the fixed
     * pause with nothing stored or broadcast. The branch is then chosen by "type" inside the
     * nested "conversation"/"conv" object. The method declares JsonException, so JSON errors
     * raised outside the inner try blocks reach the caller, while most database errors are caught
     * and printed.
     */
    public void processMessage(JsonObject msg) throws JsonException {

        JsonObject jsonObj ;
        String msgType;

        // first get the JSON object from the message and tease the individual fields out
        String strObject = msg.get("message").toString();
        // The "message" value is turned into a string and parsed again. A value whose text is not
        // a JSON object therefore fails here, before any branch runs.
        jsonObj  = new JsonObject(strObject);
        msgType = jsonObj.get("type").toString();

        // Logs the raw inner payload before any type check, so even ignored message types are
        // recorded.
        ChatUtils.writeLog(context,"ProcessMsg", "getting message - " + strObject);



        // Blocks the calling thread for 500 ms on every payload, whatever its type. An interrupt
        // only prints the stack trace, and processing continues.
        try { Thread.sleep(500);}catch (InterruptedException e){ e.printStackTrace(); }
        // Stays null only for the unhandled outer types. Every conversation branch works on the
        // object created just below, or on fresh ones in the NEWMESSAGE loop.
        ChatMessage msgObj = null;
        JsonObject jsonconv ;
        // One ContentValues is shared by the read-receipt and delivery branches. When EDITUSER
        // falls through into CONVDELIVERY, it reaches that branch still empty.
        ContentValues values = new ContentValues();
        switch(msgType) {
            case "conversation":
                // One ChatMessage serves every conversation branch except NEWMESSAGE, which makes
                // a new one per array element. ADDUSER reuses this same object across its loop and
                // overwrites its fields on each pass.
                msgObj = new ChatMessage();
                jsonconv = jsonObj.getJsonObject("conversation");
                jsonconv = jsonconv.getJsonObject("conv");

                // Read here for every conversation type. A "conv" object without "status"
                // therefore fails before any branch is chosen.
                String convStatus = jsonconv.get("status").toString();
                String convType = jsonconv.get("type").toString();
                String conversationId = jsonconv.get("cid").toString();
                msgObj.conversationId = conversationId;

                // Looked up once per payload. A value of 2 makes new messages arrive already read
                // and received, suppresses delivery receipts, and turns both receipt branches into
                // no-ops.
                int type = Conversation.getConversationType(context.getContentResolver(), conversationId);

                switch (convType) {
                    case "NEWMESSAGE":
                        String convmsg, conversationlist;
                        //JSON Array
                        JsonArray array = jsonconv.getJsonArray("conversations");
                        conversationlist = jsonconv.get("convlst").toString();
                        convmsg = jsonconv.get("msg").toString();

                        // Each element of "conversations" is one message. All elements share the
                        // payload's cid, and each is checked, broadcast, stored and acknowledged
                        // separately.
                        for (int i = 0; i < array.length(); i++) {
                            JsonObject eb = (JsonObject) array.get(i);
                            msgObj = new ChatMessage();
                            msgObj.conversationId = conversationId;
                            String sender = eb.get("sender").toString();
                            Object attachmentObj =  eb.opt("attachment");
                            // A missing "attachment" key counts as "N". Any other value, not only
                            // "Y", marks the message as having an attachment.
                            String isAttachment = (attachmentObj!=null)?attachmentObj.toString():"N";
                            String visible = eb.get("visible").toString();
                            String time = eb.get("time").toString();
                            String message = eb.get("text").toString();
                            String messageId = eb.get("messageid").toString();
                            msgObj.sender = sender;
                            if (eb.map.containsKey("senderName")) {
                                String senderName = eb.get("senderName").toString();
                                msgObj.senderName = JournalismApplication.getContactName(this.context, sender);
                            } else {
                                msgObj.senderName = JournalismApplication.getContactName(this.context, sender);
                            }
                            // "time" must parse as a long. A NumberFormatException is not caught
                            // in this method, so it ends processing of the whole payload and skips
                            // the remaining elements.
                            msgObj.time = Long.parseLong(time);
                            msgObj.visible = visible;
                            msgObj.messageId = messageId;
                            msgObj.messageText = message;

                            // Attachment fields are only set on the attachment path; a plain text
                            // message keeps attachment 0 and null attachment metadata.
                            if (isAttachment.equals("N")) {
                                msgObj.attachment = 0;
                            } else {
                                msgObj.attachment = 1;
                                String attachmentName =  eb.get("attachment_name").toString();
                                msgObj.setAttachmentName(attachmentName);
                                String attachmentPath = eb.get("attachment_path").toString();
                                // The stored path is built from cid, message id and file name by
                                // buildAttachmentUrl; the payload's "attachment_path" value does
                                // not reach the message.
                                String attachmentUrlServer = JournalismApplication.buildAttachmentUrl(conversationId, messageId, attachmentName);
                                msgObj.setAttachmentPath(attachmentUrlServer);
                                String attachmentSize = eb.get("attachment_size").toString();
                                msgObj.setAttachmentSize(attachmentSize);
                                msgObj.attachmentDeleted = "N";

                                String attachmentType= eb.get("attachment_type").toString();
                                // A generic octet-stream type is replaced by a type guessed from
                                // the file name. For example, "clip.mp4" takes whatever
                                // getMimeTypeFor returns for that name, and a name without a dot
                                // keeps that guess unchanged.
                                if(("application/octet-stream").equalsIgnoreCase(attachmentType)
                                        && attachmentName!=null)
                                {
                                    attachmentType = ChatUtils.getMimeTypeFor(context, attachmentName);
                                    /*
                                     * Generic application/octet-stream attachments: .heic files are treated as image/jpeg
                                     */
                                    int dotIndex = attachmentName.lastIndexOf(".");
                                    if(-1!=dotIndex){
                                        // The extension runs from the last dot, so "photo.HEIC"
                                        // gives ".HEIC". That matches case-insensitively and
                                        // becomes "image/jpeg", replacing the guessed type.
                                        String filename_ext = attachmentName.substring(attachmentName.lastIndexOf("."));
                                        if ((filename_ext.toLowerCase()).equalsIgnoreCase(".heic")){//if .heic file comes over the wire
                                            attachmentType = "image/jpeg";//then override to image/jpeg
                                        }
                                    }
                                }
                                msgObj.setAttachmentType(attachmentType);
                            }

                            // mark whether the message was sent by me
                            String primaryEmail = RediffApplication.appHelper.getString("email", "");
                            // Compares against the stored "email" preference, with "" as the
                            // default here. Other branches default to "DefaultUser", so with no
                            // stored email no sender matches in either place.
                            if (!msgObj.sender.equals(primaryEmail)) {
                                msgObj.self = "0";
                            } else {
                                msgObj.self = "1";
                            }
                            // The reply id and link-preview fields are optional and are copied
                            // only when their keys are present, so they stay null otherwise and
                            // are sent as null extras.
                            if (eb.map.containsKey("replyto")) {
                                // Value of reply msgid - in case of reply message
                                msgObj.replyMessageId = eb.get("replyto").toString();
                            }
                            if (eb.map.containsKey("url")) {
                                msgObj.url = eb.get("url").toString();
                            }
                            if (eb.map.containsKey("urltitle")) {
                                msgObj.urlTitle = eb.get("urltitle").toString();
                            }
                            if (eb.map.containsKey("urlimage")) {
                                msgObj.urlImage = eb.get("urlimage").toString();
                            }
                            // For conversation type 2, read and received are set before storing,
                            // so the row never shows as unread.
                            if (type == 2) {
                                msgObj.readStatus = "Y";
                                msgObj.receivedStatus = "Y";
                            }
                            Log.d("ProcessMsg", "Broadcasting object");
                            // A video-call signal from the other side goes to ChatVideoCallReceiver.
                            if (message != null && message.startsWith("appVideoCall:") && msgObj.self.equals("0")) {
                                Intent call = new Intent("CHAT_VIDEO_CALL");
                                call.putExtra("mtext", message);
                                call.putExtra("cid", conversationId);
                                call.putExtra("sender", sender);
                                call.putExtra("senderName", msgObj.senderName);
                                call.putExtra("messageid", messageId);
                                // msgObj.time is in seconds, as broadcastUiUpdate's comparison
                                // with currentTimeMillis()/1000 shows. Multiplying by 1000L gives
                                // milliseconds; for example, 1000 becomes 1000000.
                                call.putExtra("time", msgObj.time * 1000L);
                                context.sendBroadcast(call);
                            }
                            if (message != null) {
                                // When the cid matches pendingEmail, the message is only pushed to
                                // the UI with no notification, whoever sent it.
                                if (conversationId.equals(JournalismApplication.pendingEmail)) {
                                    broadcastUiUpdate(msgObj);
                                } else {
                                    if (msgObj.self.equals("0")) {
                                        // The existence check runs before the insert below. If the
                                        // insert came first, every message would already exist
                                        // here and no notification would ever fire. A repeated
                                        // message id still updates the UI but does not notify
                                        // again.
                                        if (!ChatMessage.messageExists(context, msgObj)) {
                                            showNotification( msgObj);
                                        }
                                        broadcastUiUpdate( msgObj);
                                    } else {
                                        broadcastUiUpdate( msgObj);
                                    }
                                }

                                try {
                                    // A message id that is already stored is skipped, so a
                                    // redelivered payload does not create a duplicate row. A
                                    // ServiceException from the insert is printed and the
                                    // timestamp update and receipt still run.
                                    if (!ChatMessage.messageExists(context, msgObj)) {
                                        long id = ChatMessage.insertMessageNoStatus(context, msgObj);
                                    }
                                } catch (ServiceException e) {
                                    e.printStackTrace();
                                }

                                if (msgObj.self.equals("1")) {
                                    // The flag is false for the user's own messages and true for
                                    // everyone else's; both paths still refresh the conversation's
                                    // timestamp from this message.
                                    ChatMessage.updateConversationTimeStamp( context,
                                            msgObj,false);
                                } else {
                                    ChatMessage.updateConversationTimeStamp(context,
                                            msgObj,true);
                                }

                                // A delivery receipt goes back only for other people's messages,
                                // and never in type-2 conversations.
                                if (type != 2) {
                                    if (!msgObj.sender.equals(primaryEmail)) {
                                        JournalismApplication.sendDeliveryReceipt(context,
                                                msgObj.conversationId, msgObj.messageId);
                                    }
                                }
                            }
                        }
                        break;

                    case "CONVREADRECEIPT":
                        // Read receipts are ignored entirely for type-2 conversations: nothing is
                        // updated or broadcast.
                        if (type == 2) {
                            break;
                        }

                        // A receipt issued by the current account, compared with the "email"
                        // preference defaulting to "DefaultUser", changes nothing locally.
                        if (!jsonconv.get("user").toString()
                                .equals(RediffApplication.appHelper
                                .getString("email","DefaultUser"))) {
                            // The "read_receipts" preference defaults to true. When it is false,
                            // incoming read receipts are dropped without touching the database.
                            if (RediffApplication.appHelper.getBoolean(
                                    "read_receipts", true)) {
                                Context mtx = context;

                                try {
                                    String mid = jsonconv.get(
                                            "msgid").toString();
                                    String cid = jsonconv.get(
                                            "cid")
                                            .toString();
                                    if (mid != null && cid != null) {
                                        // Ids containing "_1_1" update the message row straight
                                        // away. Other ids reach the row only after recordReceipt
                                        // reports enough readers.
                                        if(cid.contains("_1_1")){
                                            values.put(
                                                    "read_status",
                                                    "Y");
                                            values.put("received_status", "Y");
                                            // Sets both read and received, since a read message
                                            // counts as received. The match is by message id
                                            // alone, not by cid.
                                            int updateCount = mtx.getContentResolver().update(
                                                    ChatMessageProvider.contentUri,
                                                    values,
                                                    "messageid=?",
                                                    new String[] { mid });
                                            recordReceipt(mtx, jsonconv);
                                            Log.d("update", updateCount + "");
                                            // If no row matched, possibly because the message is
                                            // not stored yet, it waits 200 ms and tries the update
                                            // and the receipt record once more. A second miss is
                                            // not retried.
                                            if (updateCount == 0) {

                                                try {
                                                    Thread.sleep(200);
                                                    mtx.getContentResolver().update(
                                                            ChatMessageProvider.contentUri,
                                                            values, "messageid=?",
                                                            new String[] { mid });
                                                    recordReceipt(mtx, jsonconv);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                            String oldmsgids[] = null;
                                            String sendingdivtime = "";
                                            long sendingDivTimeStamp = 0;
                                            // A missing "sendingdivtime" key uses the current time
                                            // in seconds. A present but blank value leaves the
                                            // timestamp at 0, and a non-numeric value throws into
                                            // the catch below.
                                            if (jsonconv.map.containsKey("sendingdivtime")) {
                                                sendingdivtime = jsonconv.get(
                                                        "sendingdivtime").toString();
                                                if(!"".equalsIgnoreCase(sendingdivtime.trim()))
                                                {
                                                    sendingDivTimeStamp = Long.parseLong(sendingdivtime);
                                                }
                                            }
                                            else{
                                                sendingDivTimeStamp = System.currentTimeMillis() / 1000;
                                            }

                                            // Older messages in the conversation are marked read
                                            // as well. Their ids ride along as "oldmsgids" so the
                                            // chat screen can update them all in one pass.
                                            oldmsgids = ChatUtils.markOlderMessagesRead(mtx,
                                                    cid, mid,
                                                    jsonconv.get("user").toString(), sendingDivTimeStamp ) ;

                                            Intent intent = new Intent();
                                            intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
                                            intent.putExtra("msgid", mid);
                                            if (oldmsgids != null) {
                                                intent.putExtra(
                                                        "oldmsgids",
                                                        oldmsgids);
                                            }
                                            mtx.sendBroadcast(intent);
                                        }
                                        else{
                                            // recordReceipt stores this participant's receipt
                                            // first. Only when it reports that nearly all
                                            // participants have read does the message row itself
                                            // turn read.
                                            boolean markStaus = recordReceipt(mtx,jsonconv);
                                            if (markStaus) {
                                                values.put(
                                                        "read_status",
                                                        "Y");
                                                values.put("received_status", "Y");
                                                mtx.getContentResolver().update(
                                                        ChatMessageProvider.contentUri,
                                                        values,
                                                        "messageid=?",
                                                        new String[] { mid });
                                                Intent intent = new Intent();
                                                intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
                                                intent.putExtra(
                                                        "msgid", mid);
                                                mtx.sendBroadcast(intent);
                                            }
                                        }

                                        // The chat-list refresh is sent whether or not any row
                                        // changed, but only when both msgid and cid were read.
                                        if (mtx != null) {
                                            Intent intent = new Intent();
                                            intent.setAction("updateChatListUI");
                                            mtx.sendOrderedBroadcast(intent, null);

                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;

                    case "ADDUSER":
                        boolean isConversationExists = false;
                        // This check looks for "_1_1_" with a trailing underscore, stricter than
                        // the "_1_1" test used elsewhere. Other ids skip the existence check and
                        // always add their users.
                        if (conversationId != null && conversationId
                                .contains("_1_1_")) {
                            // verify whether conversation has already existed
                            Cursor cursor = context.getContentResolver().
                                    query(ConversationListProvider.contentUri,
                                            null,
                                            "cid=?",
                                            new String[]{conversationId},
                                            null);
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    isConversationExists = true;
                                }
                                cursor.close();
                            }

                            ChatUtils.logByLevel(ChatUtils.LogLevel.INFO,"ProcessMSg",
                                    "Add User - " + conversationId + " is present - " + isConversationExists);

                        }

                        // When the conversation row already exists, nothing is stored or broadcast
                        // for this payload.
                        if(!isConversationExists) {
                            String invitedby = jsonconv.get(
                                    "invitedby").toString();
                            String conversationmsg = jsonconv.get("msg").toString();
                            // preliminaries for adduser to add a user
                            msgObj.messageText = conversationmsg;
                            msgObj.sender = invitedby;
                            msgObj.senderName = JournalismApplication.
                                    getContactName(this.context, msgObj.sender);
                            JsonArray convUserJsonArray = jsonconv.getJsonArray("users");
                            // One info message is inserted per entry in "users", each with a fresh
                            // id and the entry's conversation name as its subject.
                            for (int i = 0; i < convUserJsonArray.length(); i++) {

                                JsonObject eb = (JsonObject)convUserJsonArray.get(i);
                                // parse the contents and make a new add user object
                                String user = eb.get("user").toString();
                                String conversationName = eb.get(
                                        "conversation_name").toString();
                                // "privilege" is singular here, while EDITUSER reads "privileges".
                                // Each entry must carry this object with every key read below, or
                                // the lookup fails.
                                JsonObject privileges = eb.getJsonObject("privilege");

                                String privilegesRW = privileges.get(
                                        "RW")
                                        .toString();
                                String privilegesisadmin = privileges.get(
                                        "isadmin")
                                        .toString();
                                String privilegesarchival = privileges.get(
                                        "archival")
                                        .toString();
                                String visibility = privileges.get(
                                        "visibility")
                                        .toString();
                                String privilegescrtime = privileges.get(
                                        "crtime")
                                        .toString();
                                // fill the message object to insert a row into the db

                                msgObj.time = System.currentTimeMillis() / 1000;
                                msgObj.visible = visibility;
                                // The id is the current time in milliseconds plus a random long
                                // from the full long range. The addition wraps, so the id can be
                                // negative and its digits carry no time meaning.
                                Long tsLong = new SecureRandom().nextLong();
                                Log.d("XMPP", "rand: " + tsLong);
                                long timestamp = System.currentTimeMillis();
                                msgObj.messageId = String.valueOf(timestamp + tsLong);
                                // Attachment 1 with type "info" is how these generated status
                                // lines are marked, as opposed to user-sent text.
                                msgObj.attachment = 1;

                                msgObj.attachmentType = "info";
                                msgObj.subject = conversationName;

                                try {
                                    // adding the message to the local db first
                                    ChatMessage.insertMessage(context, msgObj);
                                    ChatMessage.updateConversationTimeStamp(context, msgObj,false);
                                } catch (ServiceException e) {
                                    e.printStackTrace();
                                }
                                if (invitedby
                                        .equals(RediffApplication.appHelper.getString(
                                                "email", "DefaultUser"))) {
                                    // When the current account sent the invitation, it skips the
                                    // notification and UI broadcast for this entry but keeps
                                    // looping.
                                    continue;
                                }
                                // A matching pendingEmail gets only a UI update; any other
                                // conversation also gets a notification. The same rule applies in
                                // EDITUSER and CONVUPDATE.
                                if (conversationId
                                        .equals(JournalismApplication.pendingEmail)) {
                                    broadcastUiUpdate(msgObj);
                                } else {
                                    showNotification(msgObj);
                                    broadcastUiUpdate(msgObj);
                                }
                            }
                        }
                        break;


                    case "EDITUSER":
                        // "sender", "tsLong" and "timestamp" are declared in this case but stay in
                        // scope for the later cases of the same switch. CONVUPDATE assigns them
                        // before use.
                        String sender = jsonconv.get("sender").toString();
                        msgObj.sender = sender;
                        msgObj.senderName = JournalismApplication.getContactName(this.context, sender);
                        String emsg = jsonconv.get("msg").toString();
                        String edituser = jsonconv.get("user").toString();
                        // Requires "privileges" with at least "visibility" and "crtime"; these two
                        // are read for any edited user.
                        JsonObject privileges = jsonconv.getJsonObject("privileges");
                        String edituservisibility = privileges.get(
                                "visibility")
                                .toString();
                        String edituservtime = privileges.get(
                                "crtime").toString();
                        Long tsLong = new SecureRandom().nextLong();
                        Log.d("XMPP", "rand: " + tsLong);
                        long timestamp = System.currentTimeMillis();
                        // Same id scheme as ADDUSER: milliseconds plus a full-range random long,
                        // which may wrap to a negative number.
                        msgObj.messageId = String.valueOf(timestamp
                                + tsLong);
                        msgObj.time = System.currentTimeMillis() / 1000;
                        msgObj.messageText = emsg;

                        // now for all changes irrespective of the person that was changed
                        msgObj.attachmentType = "info";
                        msgObj.attachment = 1;
                        String convname = jsonconv.get("name").toString();


                        // now if the user being edited is not the current user, dont modify the db

                        if (edituser.equals(RediffApplication.appHelper.getString(
                                "email","DefaultUser"))) {

							/* editied user is ME*/
                            String privilegesRW = privileges.get(
                                    "RW").toString();
                            // Reached only when the edited user is the current account. Only then
                            // are the local conversation flags rewritten from the privilege
                            // values.
                            String privilegesisadmin = privileges.get(
                                    "isadmin")
                                    .toString();
                            String privilegesarchival = privileges.get(
                                    "archival")
                                    .toString();

                            try {
                                List <Conversation> convdata = new ArrayList <Conversation>();
                                Conversation conversationInstance = new Conversation();

                                conversationInstance.cid = conversationId;

                                // Maps the privilege strings to 0/1 flags case-insensitively. "RW"
                                // grants write, "Y" grants admin, and archival and visibility are
                                // 1 unless exactly "N". For example, RW="R", isadmin="y",
                                // archival="x", visibility="n" gives write 0, admin 1, archive 1,
                                // visible 0.
                                if ("RW".equalsIgnoreCase(privilegesRW)) {
                                    conversationInstance.writeLevel = 1;
                                } else {
                                    conversationInstance.writeLevel = 0;
                                }

                                if ("N".equalsIgnoreCase(privilegesarchival)) {
                                    conversationInstance.archiveLevel = 0;
                                } else {
                                    conversationInstance.archiveLevel = 1;
                                }

                                if ("Y".equalsIgnoreCase(privilegesisadmin)) {
                                    conversationInstance.adminLevel = 1;
                                } else {
                                    conversationInstance.adminLevel = 0;
                                }

                                if ("N".equalsIgnoreCase(edituservisibility)) {
                                    conversationInstance.visibility = 0;
                                } else {
                                    conversationInstance.visibility = 1;
                                }

                                // A blank or null "crtime" uses the current time in milliseconds.
                                // A non-numeric value is silently skipped, leaving createdTime at
                                // whatever the new Conversation holds.
                                if (edituservtime != null && !"".equals(edituservtime.trim())) {
                                    try {
                                        conversationInstance.createdTime = Long.parseLong(edituservtime);
                                    } catch (NumberFormatException e) {
                                    }
                                } else {
                                    conversationInstance.createdTime = System.currentTimeMillis();
                                }
                                convdata.add(conversationInstance);
                                // Applies the flags for this single conversation through a
                                // one-element list.
                                Conversation.updateFlags(context, convdata);

                            } catch (Exception e) {
                                // A failure while updating flags is logged through the error sink
                                // and the edit message is still stored below.
                                String functionName = "updateUserPrivileges: ";

                                StringBuilder sb =  AppUtils.newBuilderWith(functionName);
                                ChatUtils.LogLevel level = ChatUtils.LogLevel.ERROR;
                                AppUtils.logErrorToSinkVoid(e, sb, level, "ProcessMsg");
                            }
                            // flagged is sent as "isEdittedUserME" by showNotification. The
                            // message also takes the user's new visibility, so an edit that hides
                            // the conversation stores a hidden info line.
                            msgObj.flagged = true;
                            msgObj.visible = edituservisibility;

						/* edited user is someone other than me*/
                        } else {
                            // Edits to other users always produce a visible info line, whatever
                            // their privileges.
                            msgObj.visible = "Y";
                        }

                        try {
                            // adding the message to the local db first
                            ChatMessage.insertMessage( context, msgObj);
                            ChatMessage.updateConversationTimeStamp( context, msgObj,false);
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }

                        // When the current account made the edit, this returns from processMessage
                        // itself. That skips the notification and the fall-through delivery
                        // handling.
                        if (sender
                                .equals(RediffApplication.appHelper.getString(
                                        "email", "DefaultUser"))) {
							return;
                        }
                        // Edits by others notify and update the UI, then fall through. The
                        // delivery handling below then reads "user", "msgid" and "cid" from this
                        // same EDITUSER payload.
                        if (conversationId
                                .equals(JournalismApplication.pendingEmail)) {

                            broadcastUiUpdate( msgObj);
                        } else {
                            showNotification( msgObj);
                            broadcastUiUpdate( msgObj);
                        }
                        // no break: continues into the delivery handling below

                    case "CONVDELIVERY":
                        // Delivery receipts are skipped for type-2 conversations and for receipts
                        // issued by the current account. Unlike read receipts, no preference can
                        // turn them off.
                        if (type != 2) {
                            if (!jsonconv.get("user").toString()
                                    .equals(RediffApplication.appHelper
                                    .getString("email","DefaultUser"))) {
                                Context mtx = context;

                                try {
                                    String mid = jsonconv.get(
                                            "msgid").toString();
                                    String cid = jsonconv.get(
                                            "cid")
                                            .toString();
                                    if (mid != null && cid != null) {
                                        // For "_1_1" ids only "received_status" is set, unlike the
                                        // read branch, which also sets read.
                                        if (cid.contains("_1_1")) {
                                            values.put("received_status", "Y");
                                            int updateCount = mtx.getContentResolver().update(
                                                    ChatMessageProvider.contentUri,
                                                    values,
                                                    "messageid=?",
                                                    new String[] { mid });
                                            recordReceipt(mtx, jsonconv);
                                            Log.d("update", updateCount + "");
                                            // One retry after 200 ms when no row matched, with the
                                            // receipt recorded again; a second miss is left as is.
                                            if (updateCount == 0) {
                                                try {
                                                    Thread.sleep(200);
                                                    mtx.getContentResolver().update(
                                                            ChatMessageProvider.contentUri,
                                                            values, "messageid=?",
                                                            new String[] { mid });
                                                    recordReceipt(mtx, jsonconv);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Older messages in the conversation are marked
                                            // delivered, and their ids go out with
                                            // RESPONSE_RECEIVED.
                                            String oldmsgids[] = ChatUtils.markOlderMessagesDelivered(mtx, cid, mid);
                                            Intent intent = new Intent();
                                            intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED");
                                            intent.putExtra("msgid", mid);
                                            if (oldmsgids != null) {
                                                intent.putExtra("oldmsgids", oldmsgids);
                                            }
                                            mtx.sendBroadcast(intent);
                                        } else if (recordReceipt(mtx,jsonconv)) {
                                            values.put("received_status", "Y");
                                            mtx.getContentResolver().update(
                                                    ChatMessageProvider.contentUri,
                                                    values,
                                                    "messageid=?",
                                                    new String[] { mid });
                                            Intent intent = new Intent();
                                            intent.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_RECEIVED");
                                            intent.putExtra(
                                                    "msgid", mid);
                                            mtx.sendBroadcast(intent);
                                        }
                                        // The chat list is refreshed after every delivery receipt
                                        // that carried msgid and cid, whether or not a row
                                        // changed.
                                        if (mtx != null) {
                                            Intent intent = new Intent();
                                            intent.setAction("updateChatListUI");
                                            mtx.sendOrderedBroadcast(intent, null);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;


                    case "CONVUPDATE":
                        String message = jsonconv.get("msg").toString();
                        // Without a "sender" key, the sender is the first space-separated word of
                        // "msg". For example, "user1 renamed the group" gives "user1".
                        if (jsonconv.map
                                .containsKey("sender")) {
                            sender = jsonconv.get("sender").toString();
                        } else {
                            String msgs[] = message.split(" ");
                            sender = msgs[0];
                        }
                        msgObj.sender = sender;
                        msgObj.senderName = JournalismApplication.getContactName(this.context, sender);
                        String conversationnamefromserver = jsonconv.get(
                                "convname").toString();
                        // This id uses seconds rather than milliseconds, plus a full-range random
                        // long. The same seconds value becomes the message time.
                        timestamp = System.currentTimeMillis() / 1000;
                        msgObj.messageId = String.valueOf(timestamp
                                        + new SecureRandom().nextLong());
                        msgObj.messageText = message;
                        msgObj.attachment = 1;
                        msgObj.attachmentType = "info";
                        msgObj.subject = conversationnamefromserver;
                        msgObj.visible = "Y";
                        msgObj.time = timestamp;
                        try {
                            // The rename notice is stored before the self check, so the current
                            // account's own renames are recorded too.
                            ChatMessage.insertMessage( context, msgObj);
                            ChatMessage.updateConversationTimeStamp(context,msgObj,false);
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }

                        if (sender
                                .equals(RediffApplication.appHelper.getString(
                                        "email", "DefaultUser"))) {
                            // Returns before updateNames. A rename made by the current account is
                            // not applied to the stored conversation name by this method.
                            return;
                        }
                        try {
                            List <Conversation> convdata = new ArrayList <Conversation>();
                            Conversation conversationInstance = new Conversation();
                            conversationInstance.cid = conversationId;
                            conversationInstance.name = conversationnamefromserver;
                            convdata.add(conversationInstance);
                            // Writes the server's name into the conversation list through a
                            // one-element list. Failures are logged and the notification still
                            // goes out.
                            Conversation.updateNames(context, convdata);
                        } catch (Exception e) {
                            String functionName = "CONVUPDATE: ";

                            StringBuilder sb = AppUtils.newBuilderWith(functionName);
                            ChatUtils.LogLevel level = ChatUtils.LogLevel.ERROR;
                            AppUtils.logErrorToSinkVoid(e, sb, level, "ProcessMsg");
                        }

                        if (conversationId
                                .equals(JournalismApplication.pendingEmail)) {
                            broadcastUiUpdate(msgObj);
                        } else {
                            showNotification(msgObj);
                            broadcastUiUpdate(msgObj);
                        }
                        break;


                    case "DELETECONV":
                        String msgInternal = jsonconv.get("msg").toString();
                        msgObj.messageText = msgInternal;
                        // Setting note to the branch type is what makes showNotification send type
                        // 17. This branch stores nothing in the database.
                        msgObj.note = convType;
                        // skip the notification when the message mentions the current user
                        if (msgInternal != null && msgInternal
                                .contains(RediffApplication.appHelper.getString(
                                        "email", "DefaultUser"))) {
                            // Any text containing the current account's email suppresses the
                            // notification. The match is a plain substring test on the whole
                            // message.
                            return;
                        }
                        showNotification(msgObj);
                        break;

                    default:
                        // Unknown conversation types are ignored without logging.
                        break;
                }

                break;
            default:
                break;
        }

    }

    /**
     * Handles a typing packet by its "action". Only "istyping" leads to a broadcast, and a null
     * packet returns at once. All other actions are only logged.
     */
    public void processTypingEvent(JsonObject msg) throws JsonException {

        if(msg==null)
            return;

        String action = msg.get("action").toString();

        if (action == null) {
            return;
        }

        switch (action) {
            case "istyping":
                // All three fields are read up front, so a packet missing "cid", "from" or
                // "fromName" fails here, before the inner try.
                String cid = msg.get("cid").toString();
                String fromRef = msg.get("from").toString();
                String fromName = msg.get("fromName").toString();
                try {

                    // if the cid exists in the packet, check to see if the conversation is in the foreground
                    if(cid!=null && !cid.trim().isEmpty()){
                        if(fromName==null || fromName.trim().isEmpty()){
                            if(fromRef!=null){
                                fromName = JournalismApplication.getContactName(context,fromRef);
                            }
                        }
                        // The cid match ignores case here, unlike the exact match used in
                        // processMessage. Typing in any other conversation is dropped.
                        if(cid.equalsIgnoreCase(JournalismApplication.pendingEmail)){
                            broadcastNameUpdate(cid, fromName);
                        }
                    }else{
                        // no conversation id, check using refid
                        if(fromRef==null){
                            return;
                        }
                        // do a query using the refid and see if the UI is running for that conversation
                        ContentResolver cr;
                        Cursor crs = null;
                        String refCid = null;
                        try {
                            cr = context.getContentResolver();
                            // Finds conversations whose refid equals the sender reference. The
                            // loop keeps the cid of the last row, so when several match, only that
                            // one is compared.
                            crs = cr.query(ConversationListProvider.contentUri,
                                    new String[] { "cid" },
                                    "refid=?",
                                    new String[]{fromRef}, null);
                            if (crs != null) {
                                if (crs.getCount() > 0) {
                                    while (crs.moveToNext()) {
                                        refCid = crs.getString(crs.getColumnIndex("cid"));
                                    }
                                }
                                crs.close();
                            }
                            // if we found the cid, fire the broadcast
                            if(refCid!=null && refCid.equalsIgnoreCase(JournalismApplication.pendingEmail)){
                                // This broadcast carries an empty name, because no display name is
                                // resolved on this path.
                                broadcastNameUpdate(refCid, "");
                            }

                        } catch (Exception e) {
                            // Query errors are logged, and the cursor is closed here if it is
                            // still open, since the normal close above may not have run.
                            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR,
                                    "ProcessMsg", "processTypingEvent" + e.getLocalizedMessage());
                            if(crs!=null)
                                if(!crs.isClosed())
                                crs.close();
                        }
                    }

                } catch (Exception e) {
                    // Any other failure in the typing path goes to the error sink and the packet
                    // is dropped.
                    String functionName = "processTypingEvent";

                    StringBuilder sb =  AppUtils.newBuilderWith(functionName);
                    ChatUtils.LogLevel level = ChatUtils.LogLevel.ERROR;
                    AppUtils.logErrorToSinkVoid(e, sb, level, "ProcessMsg");
                }
                break;
            // for all other cases its log message
            default:
                // Actions other than "istyping" are only logged at debug level.
                Log.d("ProcessMsg", "processTypingEvent " + action);

                break;
        }
    }


    /**
     * Sends the broadcast that shows a chat notification.
     */
    public final void showNotification( ChatMessage msgObj) {

        // Builds the ordered notification broadcast from the message fields. The display name and
        // write flag need extra lookups.
        Intent intent = new Intent();
        intent.setAction("chatBroadcastShowNotification");
        intent.putExtra("cid", msgObj.conversationId);
        String deletemsg = msgObj.note;
        // A null note gives type 5 and "DELETECONV" gives 17. Any other non-null note leaves the
        // "type" extra out entirely.
        if (deletemsg == null) {
            // type 5 for a new message, 17 for a deleted conversation
            intent.putExtra("type", 5);
        }else if ("DELETECONV"
                .equalsIgnoreCase(deletemsg)) {
            intent.putExtra("type", 17);
        }
        intent.putExtra("sender", msgObj.sender);
        intent.putExtra("mtext", msgObj.messageText);
        intent.putExtra("convid", msgObj.conversationId);
        intent.putExtra("attachment", msgObj.attachment);
        intent.putExtra("senderName", msgObj.senderName);

        // group conversations show the conversation name instead of the sender name
        String msgName = msgObj.senderName;

        String convID = msgObj.conversationId;

		/* send different text for group chat */
        if (convID != null && !"".equalsIgnoreCase(convID.trim())) {
            if (!convID.contains("_1_1")) {
                // send the group name as the name in the notification
                msgName = msgObj.subject;
                if (msgName == null || "".equalsIgnoreCase(msgName)) {
                    msgName = CallUtils.getGroupName(
                            this.context, convID);
                }
            }
        }

        // true only for EDITUSER messages about the current account; every other message sends
        // false.
        intent.putExtra("isEdittedUserME", msgObj.flagged);
        intent.putExtra("name", msgName);
        intent.putExtra("messageid", msgObj.messageId);
        intent.putExtra("time", msgObj.time);
        intent.putExtra("visible", msgObj.visible);
        intent.putExtra("attachment_path", msgObj.attachmentPath);
        intent.putExtra("attachment_name", msgObj.attachmentName);
        intent.putExtra("attachment_size", msgObj.attachmentSize);
        intent.putExtra("attachment_type", msgObj.attachmentType);
        intent.putExtra("replymsgid", msgObj.replyMessageId);
        // Link-preview extras are added only when a non-blank url exists; title and image may
        // still be null.
        if(msgObj.url != null && !"".equalsIgnoreCase(msgObj.url.trim())) {
            intent.putExtra("url", msgObj.url);
            intent.putExtra("url_title", msgObj.urlTitle);
            intent.putExtra("url_image", msgObj.urlImage);
        }
        // read the conversation's write flag; 1 when no row is found
        Cursor conversations = this.context.getContentResolver().query(
                ConversationListProvider.contentUri,
                new String[]{"write"},
                "cid=?",
                new String[]{msgObj.conversationId}, null);

        // The write flag is the stored value when the conversation row exists and 1 when the query
        // finds none. It stays 0 only if the query returns a null cursor.
        int rwStatus = 0;

        if (conversations != null) {
            if (conversations.moveToNext()) {
                rwStatus = conversations.getInt(
                        conversations.getColumnIndex(
                                "write"));
            } else {
                rwStatus = 1;
            }
            conversations.close();
        }

        intent.putExtra("write", rwStatus);
        ChatUtils.writeLog(this.context,"ProcessMsg", "showChatNotification intent fired");

        // Sent as an ordered broadcast with no permission, so receivers run one at a time in
        // priority order.
        this.context.sendOrderedBroadcast(intent, null);
    }


    /**
     * Records one participant's read or delivery for a message, then reports whether enough
     * participants have reached that status. It returns true only when the count of participants
     * marked "Y" reaches the conversation's total_user minus one. A JsonException yields false;
     * other exceptions propagate to the caller.
     */
    public static Boolean recordReceipt(Context context,JsonObject jsonconv){
        try{
            String mid = jsonconv.get("msgid").toString();
            String cid = jsonconv.get("cid").toString();
            // "sendingdivtime" is read without a presence check here. A blank value stores 0 as
            // the time, and a non-numeric one throws NumberFormatException to the caller.
            String sendingdivtime = jsonconv.get("sendingdivtime").toString();
            long pide=0;
            if(sendingdivtime != null && !"".equalsIgnoreCase(sendingdivtime.trim())) {
                pide = Long.parseLong(sendingdivtime);
            }
            String sender = jsonconv.get("user").toString();
            // Both the participant id and the display name come from "user", so dispName stores
            // the raw user value.
            String displayName = jsonconv.get("user").toString();
            String type = jsonconv.get("type").toString();
            // Status rows are keyed by cid, message id and participant; this lookup decides
            // between insert and update.
            Cursor c = context.getContentResolver().query(GroupChatMessageStatusProvider.contentUri,
                    new String[]{"cid"},
                    "cid=? AND msgId=? AND prcId=?",
                    new String[]{cid, mid, sender}, null);
            String whom="received_status";
            if (c != null) {
                // A first receipt inserts a row. A read receipt also marks the row received, at
                // the same time, so a later count of received participants includes readers.
                if (!c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("cid",cid);
                    values.put("msgId",mid);
                    values.put("prcId",sender);
                    values.put("dispName",displayName);
                    if(type.equals("CONVREADRECEIPT")){
                        values.put("read_time",pide);
                        values.put("read_status","Y");
                        values.put("received_time",pide);
                        values.put("received_status","Y");
                    }
                    else{
                        values.put("received_time",pide);
                        values.put("received_status","Y");
                    }
                    context.getContentResolver().insert(GroupChatMessageStatusProvider.contentUri,values);
                }
                else { // add read time and status

                    ContentValues values = new ContentValues();

                    // An existing row gets only the field pair for this receipt type. A read
                    // update leaves received_status as it was.
                    if(type.equals("CONVREADRECEIPT")){
                        values.put("read_time",pide);
                        values.put("read_status","Y");
                    }
                    else{
                        values.put("received_time",pide);
                        values.put("received_status","Y");
                    }
                    context.getContentResolver().update(GroupChatMessageStatusProvider.contentUri, values,
                            "cid=? AND msgId=? AND prcId=?",
                            new String[]{cid, mid,sender});

                }
                c.close();
            }
            // The count below uses read_status for read receipts and received_status for
            // everything else.
            if(type.equals("CONVREADRECEIPT")){
                whom = "read_status";
            }
            Cursor totalUserCursor = context.getContentResolver().query(
                    ConversationListProvider.contentUri,
                    new String[]{"total_user"},
                    "cid=?",
                    new String[] { cid }, null);
            // total_user comes from the conversation list. A missing row or missing cursor leaves
            // it at 0.
            Integer totalGroupUser = 0;
            if (totalUserCursor != null) {
                if (totalUserCursor.moveToFirst()) {
                    totalGroupUser = totalUserCursor.getInt(totalUserCursor.getColumnIndex("total_user"));
                }
                totalUserCursor.close();
            }
            Log.d("pChatRec","totalGroupUser: "+totalGroupUser);
            if(0==totalGroupUser){
                // An unknown total is taken as 3, so two marked participants are then enough. For
                // example, one "Y" row gives 1 >= 2, false.
                totalGroupUser=3;// default when the total is unknown
            }

            // After the default above, only a negative stored total skips the count and returns
            // false.
            if(0<totalGroupUser){

                Cursor statusC = context.getContentResolver().query(GroupChatMessageStatusProvider.contentUri,
                        new String[]{"prcId"},
                        "cid=? AND msgId=? AND " +whom + "=?",
                        new String[]{cid , mid,"Y"}, null);
                Integer totalReadUser=0;
                if(statusC!=null){
                    totalReadUser = statusC.getCount();
                    statusC.close();
                }
                // Compares with everyone but one, taken as the message's sender. For example, with
                // total_user 5, four "Y" rows give 4 >= 4 and return true; three rows return
                // false.
                if(totalReadUser >= totalGroupUser-1){// all participants except one
                    return true;
                }
            }

        }catch (JsonException je){
            // JSON errors are printed and fall to the false result, so the caller leaves the
            // message row unchanged.
            je.printStackTrace();
        }
        return false;
    }

    /*
     * Function to update some fields on current active activities
     * on receiving a new message.
     */

    public final void broadcastUiUpdate(ChatMessage msgObj) {

        // Builds the ordered UI-update broadcast, always with type 5. For ids containing "_1_1",
        // it also marks older messages read as a side effect.
        Intent intent = new Intent();
        intent.setAction("chatBroadcastUpdateUi");
        intent.putExtra("cid", msgObj.conversationId);
        intent.putExtra("type", 5);
        intent.putExtra("sender", msgObj.sender);
        intent.putExtra("mtext", msgObj.messageText);
        intent.putExtra("convid", msgObj.conversationId);
        intent.putExtra("attachment", msgObj.attachment);
        intent.putExtra("senderName", msgObj.senderName);
        String convID = msgObj.conversationId;
        String msgName = msgObj.senderName;
        if ( convID != null && !"".equalsIgnoreCase(convID.trim())) {
            // For groups the name always comes from CallUtils.getGroupName, never from the message
            // subject as in showNotification.
            if(!convID.contains("_1_1")){
                msgName = CallUtils.getGroupName( this.context, convID);
            }else{
                // For an "_1_1" message from someone else, pushing it to the UI also marks it and
                // older messages from that sender as read, and broadcasts RESPONSE_READ. So every
                // call here for such a message changes stored read state.
                if("0".equalsIgnoreCase(msgObj.self)){
                    long messageTimeStamp = msgObj.time;
                    // A zero message time is replaced with the current time in seconds before
                    // marking older messages read.
                    if (messageTimeStamp == 0) {
                        messageTimeStamp = System.currentTimeMillis() / 1000;
                    }
                    String[] oldmsgids = ChatUtils.markOlderMessagesRead(
                            this.context,convID,msgObj.messageId,msgObj.sender,messageTimeStamp);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.jallenor.android.journalism.ui.ChatFragment.intent.action.RESPONSE_READ");
                    intent1.putExtra("msgid", msgObj.messageId);
                    if (oldmsgids != null) {
                        intent1.putExtra("oldmsgids", oldmsgids);
                    }
                    this.context.sendBroadcast(intent1);
                }
            }
        }
        intent.putExtra("name", msgName);
        intent.putExtra("messageid", msgObj.messageId);
        intent.putExtra("time", msgObj.time);
        intent.putExtra("visible", msgObj.visible);
        intent.putExtra("attachment_path", msgObj.attachmentPath);
        intent.putExtra("attachment_name", msgObj.attachmentName);
        intent.putExtra("attachment_size", msgObj.attachmentSize);
        intent.putExtra("attachment_type", msgObj.attachmentType);
        intent.putExtra("replymsgid", msgObj.replyMessageId);
        if(msgObj.url != null && !"".equalsIgnoreCase(msgObj.url.trim())) {
            intent.putExtra("url", msgObj.url);
            intent.putExtra("url_title", msgObj.urlTitle);
            intent.putExtra("url_image", msgObj.urlImage);
        }
        // read the conversation's write flag; 1 when no row is found
        Cursor conversations = this.context.getContentResolver().query(
                ConversationListProvider.contentUri,
                new String[]{"write"},
                "cid=?",
                new String[]{msgObj.conversationId}, null);

        // Same write flag rule as showNotification: the stored value, 1 when no row is found, and
        // 0 only for a null cursor.
        int rwStatus = 0;

        if (conversations != null) {
            if (conversations.moveToNext()) {
                rwStatus = conversations.getInt(conversations.getColumnIndex("write"));

            } else {
                rwStatus = 1;
            }
            conversations.close();
        }
        intent.putExtra("write", rwStatus);
        // Ordered broadcast without a permission; receivers of "chatBroadcastUpdateUi" tell this
        // apart from name updates by the "type" extra.
        this.context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Function to broadcast message to update the display name in the UI
     */
    public final void broadcastNameUpdate(String cid, String fromName) {
        // Uses the same "chatBroadcastUpdateUi" action as message updates but with type 18,
        // carrying only cid and fromName. The name may be empty when it was resolved by refid.
        Intent intent = new Intent();
        intent.setAction("chatBroadcastUpdateUi");
        intent.putExtra("type", 18);
        intent.putExtra("cid", cid);
        intent.putExtra("fromName", fromName);
        this.context.sendOrderedBroadcast(intent, null);
    }
}
