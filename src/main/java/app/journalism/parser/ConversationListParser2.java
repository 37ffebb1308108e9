/*
 * Parses the full conversation-list reply, stores one Conversation per entry, and then starts
 * follow-up work. For each entry it copies the name, cid, unread count and privilege flags. For
 * one-on-one conversations it takes the display name from the other participant, and it settles
 * the member count and the type. It chooses the last message from either the local message store
 * or the reply's message array, and saves any server messages it parses. After the loop it records
 * the count in shared preferences, saves the list or only its names depending on requestType,
 * starts a member-count task for conversations stored with total_user 0, and schedules the sync
 * job.
 */
package app.journalism.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import app.helpers.AppUtils;
import app.chat.message.ChatMessage;
import app.chat.message.Conversation;
import app.chat.message2.AppConstants;
import app.chat.message2.ChatUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ConversationListParser2 extends SettingsParser<ResponseType> {

    public String convKey = "conv";
    public String conversationsKey = "conversations";
    public String unreadKey = "unread";
    public String cidKey = "cid";
    public String privilegeKey = "privilege";
    public String chatUserKey = "chatuser";
    public String archivalKey = "archival";
    public String crtimeKey = "crtime";
    public String visibilityKey = "visibility";
    public String rwValue = "RW";
    public String isAdminKey = "isadmin";
    public String isSuperAdminKey = "issuperadmin";
    public String nameKey = "name";
    public String msgTimeKey = "msgtime";

    /**
     * logTag is used when logging failures in the per-conversation message block.
     */
    public final String logTag = ConversationListParser2.class.getSimpleName();

    public Context context = null;
    /**
     * requestType picks the save call after the loop: 1791 updates names only, and any other value
     * saves or updates every field.
     */
    public int requestType = -1;

    public ServerResponse result;

    /**
     * Rebuilt on every parse. It feeds the stored count, the save call and nothing else in this
     * class.
     */
    public ArrayList<Conversation> conversationList = new ArrayList<Conversation>();

    public ConversationListParser2(Context context, int requestType , String mode) {
        this.context = context;
        this.requestType = requestType;

    }

    @Override
    public ResponseType parseObject(JsonObject response) throws JsonException {
        String errorMsgKey = "error_msg";
        String statusKey = "status";
        String statusSuccess = "success";

        if (this.conversationList != null)
            this.conversationList.clear();

        this.result = new ServerResponse();

        JsonObject conv = response.getJsonObject(convKey);

        // The status maps to 200 only for an exact "success". Anything else, including a missing
        // status, maps to -1.
        if (conv.map.containsKey(statusKey)) {
            if (conv.optString(statusKey).equals(statusSuccess)) {
                result.errorCode = 200;
            } else {
                result.errorCode = -1;
            }
        } else {
            result.errorCode = -1;
        }

        switch (result.errorCode) {
            case 200:
                ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "ConvListP fresh sync onsuccess: ", "" + conv);
                String convLstKey = "convlst";
                // When convlst is present and not blank, it is stored under LAST_SYNC_TIME as a
                // long. If it is missing or blank, the stored value is left unchanged. A
                // non-numeric value makes Long.parseLong throw NumberFormatException, which is not
                // caught in this method.
                Object lastSyncTime= conv.opt(convLstKey);
                String obj = lastSyncTime != null ? lastSyncTime.toString() : null;
                if (obj != null && !obj.trim().isEmpty()){
                    long time = Long.parseLong(obj);
                    RediffApplication.appHelper.setLong("LAST_SYNC_TIME",time);
                }
                JsonArray convs = conv.getJsonArray(conversationsKey);
                int len = convs.length();
                for (int i = 0; i < len; i++) {
                    JsonObject parentObj = convs.getJsonObject(i);
                    Conversation convModel = new Conversation();

                    String name = parentObj.getString(nameKey);
                    String email = parentObj.getString(cidKey);
                    // result.email and result.resMessage are overwritten on each pass, so after
                    // the loop they hold the cid and name of the last conversation.
                    result.email = email;
                    result.resMessage = name;

                    convModel.name = name;
                    convModel.cid = email;

                    // unread arrives as a string. A non-numeric value is printed and unreadCount
                    // keeps its default.
                    if (parentObj.has(unreadKey)) {
                        try {
                            convModel.unreadCount = Integer.parseInt(parentObj.getString(unreadKey));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (parentObj.has(privilegeKey)) {
                        JsonObject privObj = parentObj.getJsonObject(privilegeKey);
                        // writeLevel is always set, to 1 or 0. The archival, admin and visibility
                        // fields change only for their matching values, and issuperadmin "Y"
                        // overrides isadmin, giving adminLevel 2.
                        if (privObj.getString(rwValue).equalsIgnoreCase("RW"))
                            convModel.writeLevel = 1;
                        else
                            convModel.writeLevel = 0;
                        if (privObj.getString(archivalKey).equalsIgnoreCase("N"))
                            convModel.archiveLevel = 0;
                        if (privObj.getString(isAdminKey).equalsIgnoreCase("Y"))
                            convModel.adminLevel = 1;
                        if (privObj.has(isSuperAdminKey) &&
                                privObj.getString(isSuperAdminKey).equalsIgnoreCase("Y"))
                            convModel.adminLevel = 2;
                        if (privObj.getString(visibilityKey).equalsIgnoreCase("N"))
                            convModel.visibility = 0;

                        try {
                            // crtime sets both createdTime and lastMessageTime, and without it
                            // both take the current time. The message logic below may replace
                            // lastMessageTime. A non-numeric crtime throws before either field is
                            // assigned, so both keep their defaults.
                            if (privObj.has(crtimeKey)){
                                convModel.createdTime = Long.parseLong(privObj.getString(crtimeKey));
                                convModel.lastMessageTime = Long.parseLong(privObj.getString(crtimeKey));
                            }
                            else {
                                convModel.createdTime = System.currentTimeMillis();
                                convModel.lastMessageTime = System.currentTimeMillis();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // A cid containing "_1_1_" is treated as one-on-one. Each participant whose
                    // email differs from the signed-in user's stored email (default "DefaultUser")
                    // gives refId and a name. The contact name is used first, and the server name
                    // when the contact lookup returns "". If several participants differ, the last
                    // one wins. If name2 stays empty, the server's conversation name is kept.
                    if (email.contains("_1_1_")) {
                        String s = RediffApplication.appHelper.getString(
                                "email", "DefaultUser");
                        String name2 = "";
                        if (parentObj.has(chatUserKey)) {
                            JsonArray chatUsers = parentObj
                                    .getJsonArray(chatUserKey);
                            for (int j = 0; j < chatUsers.length(); j++) {
                                JsonObject each = chatUsers.getJsonObject(j);
                                if (!each.get("email").toString().equals(s)) {
                                    String refId = each.get("email").toString();

                                    name2 = JournalismApplication.getContactName(context, refId);
                                    convModel.refId = refId;
                                    if (name2.equals("")) {
                                        name2 = each.get("name").toString();

                                    }
                                }
                            }
                        }
                        if  (!name2.equals(""))
                            convModel.name = name2;
                    }

                    // users_count defaults to 0 when absent. For example, cid "a_1_1_b" without
                    // users_count gets totalUsers 2, while a group without it stays at 0 and is
                    // picked up by the member-count query after the loop.
                    int user_count = 0;
                    if (parentObj.map.containsKey("users_count"))
                    {
                        user_count = parentObj.getInt("users_count");
                    }

                    if ( user_count == 0 && email.contains("_1_1_"))//handle individual conv
                    {
                        convModel.totalUsers = 2;
                    }
                    else
                    {
                        convModel.totalUsers = user_count;
                    }

                    // Picks the last message by comparing the newest local message with the
                    // server's msgtime. If the local one is newer, it wins. If it is older, the
                    // server time is used, with the preview taken from a server message whose time
                    // equals msgtime exactly. If the times are equal, the local message is used
                    // when it is visible, and otherwise the time and id come from the last visible
                    // local message. For example, local 1000 and msgtime 1200 give lastMessageTime
                    // 1200.
                    if (parentObj.map.containsKey("messages")) {
                        JsonArray messages = parentObj
                                .getJsonArray("messages");
                        // msgtime defaults to 0, so when it is absent any local message with a
                        // positive time is treated as newer.
                        long msgtimelong = 0L;
                        if (parentObj.has(msgTimeKey))
                            msgtimelong = parentObj.getLong(
                                    msgTimeKey);

                        try {

                            // Any exception in this block is logged and leaves the model with the
                            // fields already set, so one bad entry does not stop the loop or drop
                            // the conversation.
                            ChatMessage latest =  ChatMessage.getLatestMessageForConversation(context, convModel.cid);
                            List<ChatMessage> chatMessages = new ArrayList<>();
                            MessageListParser messageListParser = new MessageListParser(context, convModel.cid);
                            if (latest != null) {
                                if (latest.time > msgtimelong) {//if local is latest than dont show server one
                                    convModel.lastMessageTime = latest.time;
                                    convModel.lastMessage = ChatUtils
                                            .getMessagePreview(latest);
                                    if (latest.messageId == null)
                                        convModel.lastMessageId = "";
                                    else
                                        convModel.lastMessageId = latest.messageId;
                                } else if (latest.time < msgtimelong) {
                                    convModel.lastMessageTime = msgtimelong;
                                    if (messages != null) {
                                        ChatMessage lastTextMsg = null;
                                        for (int j = 0; j < messages.length(); j++) {
                                            ChatMessage chatMessage = messageListParser.parseChatMessage(
                                                    messages.getJsonObject(j));
                                            if (chatMessage != null) {
                                                chatMessages.add(chatMessage);
                                                if (chatMessage.time == msgtimelong) {
                                                    lastTextMsg = chatMessage;
                                                }
                                            }
                                        }
                                        if (lastTextMsg != null) {
                                            convModel.lastMessage = ChatUtils
                                                    .getMessagePreview(lastTextMsg);
                                            if (lastTextMsg.messageId == null)
                                                convModel.lastMessageId = "";
                                            else
                                                convModel.lastMessageId = lastTextMsg.messageId;
                                        }
                                    }

                                } else {
                                    if ("Y".equalsIgnoreCase(latest.visible)) {
                                        convModel.lastMessageTime = latest.time;
                                        convModel.lastMessage = ChatUtils
                                                .getMessagePreview(latest);
                                        if (latest.messageId == null)
                                            convModel.lastMessageId = "";
                                        else
                                            convModel.lastMessageId = latest.messageId;
                                    } else {
                                        // The hidden local message is skipped in favour of the
                                        // last visible one. This branch sets the time and id but
                                        // not lastMessage.
                                        ChatMessage latestVisibleChatMessage = ChatMessage.getLastVisibleMessageForConversation(context,
                                                convModel.cid);
                                        if (latestVisibleChatMessage != null) {
                                            convModel.lastMessageTime = latestVisibleChatMessage.time;
                                            if (latestVisibleChatMessage.messageId == null)
                                                convModel.lastMessageId = "";
                                            else
                                                convModel.lastMessageId = latestVisibleChatMessage.messageId;
                                        }
                                    }
                                }

                            } else {//LOCAL MAESSGES ARE NULL
                                // With no local message the server time is used, and all parsed
                                // server messages are collected in the same way as in the
                                // server-newer case.
                                convModel.lastMessageTime = msgtimelong;
                                if (messages != null) {
                                    ChatMessage lastTextMsg = null;
                                    for (int j = 0; j < messages.length(); j++) {
                                        ChatMessage chatMessage = messageListParser
                                                .parseChatMessage(messages
                                                        .getJsonObject(j));
                                        if (chatMessage != null) {
                                            chatMessages.add(chatMessage);
                                            if (chatMessage.time == msgtimelong) {
                                                lastTextMsg = chatMessage;
                                            }
                                        }

                                    }
                                    if (lastTextMsg != null) {
                                        convModel.lastMessage = ChatUtils
                                                .getMessagePreview(lastTextMsg);
                                        if (lastTextMsg.messageId == null)
                                            convModel.lastMessageId = "";
                                        else
                                            convModel.lastMessageId = lastTextMsg.messageId;
                                    }
                                }

                            }
                            // Messages are parsed, and so saved, only in the branches where the
                            // server is newer or nothing is stored locally.
                            if (!chatMessages.isEmpty())
                                ChatMessage.saveMessages(context, chatMessages);
                        } catch (Exception e) {
                            AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("getConversationModelWithLatestMsg "), ChatUtils.LogLevel.ERROR, logTag);
                        }

                    } else {
                        // Without a messages array, msgtime replaces lastMessageTime when present,
                        // overriding the value taken from crtime.
                        if (parentObj.has(msgTimeKey))
                            convModel.lastMessageTime = parentObj
                                    .getLong(msgTimeKey);
                    }
                    // The type string maps one_on_one to 0, group to 1, dynamic_group to 2, and
                    // any other value to 0, ignoring case. Without a type field the cid decides:
                    // "_1_1_" gives 0, and any other cid gives 1.
                    if (parentObj.map.containsKey("type")) {
                        String type = "type";
                        String UserId = "one_on_one";

                        if (UserId.equalsIgnoreCase(parentObj.get(type).toString())) {
                            convModel.type = 0;

                        } else {
                            UserId = "group";
                            if (UserId
                                    .equalsIgnoreCase(parentObj.get(
                                            type).toString())) {
                                convModel.type = 1;

                            } else {
                                UserId = "dynamic_group";
                                if (UserId
                                        .equalsIgnoreCase(parentObj
                                                .get(type)
                                                .toString()))
                                    convModel.type = 2;
                                else
                                    convModel.type = 0;

                            }
                        }
                    } else if (!email.contains("_1_1_"))
                        convModel.type = 1;
                    else if (email.contains("_1_1_"))
                        convModel.type = 0;
                    conversationList.add(convModel);
                }

                // Stores how many conversations this reply held. commit writes synchronously
                // before the save runs.
                SharedPreferences sharedPreferences = context
                        .getSharedPreferences(AppConstants.settingsName,
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences
                        .edit();
                editor.putInt("number_conv_count",
                        conversationList.size());
                editor.commit();
                try {
                    // A failure in either save call is only logged, so the member-count step, the
                    // sync job and the success flag still follow.
                    if (requestType == 1791) {
                        Conversation.updateNames(context,
                                conversationList);
                    } else {
                        Conversation.saveOrUpdateAll(context,
                                conversationList);
                    }
                } catch (Exception ex) {
                    AppUtils.logErrorTag(ex, AppUtils.newBuilderWith("onSuccessfullCall: "), "ConvListParser");

                }

                List<String> convIdsLst = new ArrayList<String>();
                Cursor cursor = null;
                try {
                    // conversations whose member count is still unknown
                    cursor = context.getContentResolver()
                            .query(ConversationListProvider.contentUri,
                                    new String[]{
                                            "cid",
                                    },
                                    "total_user=?",
                                    new String[]{
                                            "0",
                                    }, null);
                    // The cursor is closed and set to null here, so the catch block does not close
                    // it a second time.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                convIdsLst
                                        .add(cursor.getString(cursor
                                                .getColumnIndex("cid")));
                            }
                        }
                        cursor.close();
                        cursor = null;
                    }
                    if (!convIdsLst.isEmpty()) {
                        // The task starts only when the shared ChatUtils.memberCountTask field is
                        // null. Otherwise the collected ids are not handed to any task. It runs on
                        // the thread-pool executor.
                        if (ChatUtils.memberCountTask == null) {
                            ChatUtils.memberCountTask = new ChatUtils.MemberCountTask(
                                    convIdsLst);
                            ChatUtils.memberCountTask
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "");
                        }
                    }

                } catch (Exception e) {
                    AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("updateKeepAliveForConversation "), ChatUtils.LogLevel.ERROR, "ConversationListParser");
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }

                // The sync job is scheduled and success is set on every path that reaches the end
                // of this branch, whatever the save outcome.
                JournalismApplication.scheduleSyncJob(context);
                result.success = true;
                break;

            case 500:
                result.success = false;
                result.errorString = conv.optString("errorMessage");
                result.errorString = conv.optString("errorMessage");
                break;
            case 307:
                result.success = false;
                result.errorString = conv.optString("errorMessage");
                break;

            case -1:
                result.success = false;
                // For code -1 the message comes from error_msg when that key exists, and from
                // "message" otherwise.
                if (conv.map.containsKey(errorMsgKey)) {
                    result.errorString = conv.get(errorMsgKey).toString();
                } else {
                    result.errorString = conv.optString("message");
                }
                break;
            default:
        }
        return result;
    }

    @Override
    public ResponseType parseArray(JsonArray arr) {
        return null;
    }
}
