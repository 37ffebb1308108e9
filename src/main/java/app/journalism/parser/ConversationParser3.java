/*
 * Reads a server reply to a conversation request, saves the resulting Conversation locally and
 * reports its id. The response code comes from a top-level "responseCode" or from "@attributes"
 * and drives a switch in which only code 200 does any work; the other codes copy a message. For
 * 200, the conversation's "name" field is itself parsed as JSON to get a display name and a type.
 * One-on-one chats look up the other participant in ContactsMapProvider, and topic and guru chats
 * get a "#" or "@" prefix. A conversation with a "cid" is saved through
 * Conversation.saveOrUpdateAll, and a matched contact row then gets the conversation id. The reply
 * from the latest call stays in the public result field.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.helpers.AppUtils;
import app.chat.message.Conversation;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.provider.ContactsMapProvider;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class ConversationParser3 extends SettingsParser {

    private static final String TAG = "Conversation";

    /**
     * Used for every content-resolver query and update and for Conversation.saveOrUpdateAll.
     */
    public final Context context;
    /**
     * A new ServerResponse replaces this on each parseObject call, so it holds only the latest
     * reply.
     */
    public ServerResponse result;

    public ConversationParser3(Context context) {

        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject obj) throws JsonException {

        result = new ServerResponse();

        // A top-level "responseCode" wins over the one in "@attributes". If neither exists,
        // errorCode keeps the value a new ServerResponse starts with. A non-numeric code makes
        // Integer.parseInt throw NumberFormatException out of this method.
        if (obj.map.containsKey("responseCode")) {
            result.errorCode = Integer.parseInt(obj.optString("responseCode"));
        } else if (obj.map.containsKey("@attributes")) {

            JsonObject attributesObj = obj.getObject("@attributes");
            if (attributesObj.map.containsKey("responseCode")) {
                result.errorCode = Integer.parseInt(attributesObj.optString("responseCode"));
            }
        }

        // There is no default case, so any code other than -1, 200, 307 or 500 returns the result
        // untouched.
        switch (result.errorCode) {
            case -1:

                result.success = false;
                result.errorString = obj.optString("message");
                result.errorString = obj.optString("message");
                break;

            case 200:
                // Failure and errorCode 2 are preset here. Only the full path through a saved
                // "cid" replaces them with success and 0, so a failed save still reports code 2.
                result.success = false;
                result.errorCode = 2;
                JsonObject rjournalistObj;

                // Parsing goes on when "status" is missing, when it reads "success" in any case,
                // or when "rjournalist" holds a "conversation" even though the status says
                // otherwise.
                if (!obj.map.containsKey("status") || obj.get("status").toString().equalsIgnoreCase("success")
                        || (obj.map.containsKey("rjournalist") && obj.getObject("rjournalist").map.containsKey("conversation"))) {

                    // The conversation may be nested under "rjournalist" or sit at the top level.
                    if (obj.map.containsKey("rjournalist")) {
                        rjournalistObj = obj.getObject("rjournalist");
                    } else {
                        rjournalistObj = obj;
                    }

                    JsonObject conversationObj;
                    if (rjournalistObj.map.containsKey("conversation")) {
                        conversationObj = rjournalistObj.getObject("conversation");
                    } else {
                        conversationObj = null;
                    }
                    Conversation conversation = new Conversation();

                    // conversation
                    if (conversationObj != null && conversationObj.map.containsKey("name")) {

                        String displayName = conversationObj.get("name").toString();

                        // Logs the raw name text and pendingToken, separated by three spaces.
                        String msg = AppUtils.concatBuilderPair(displayName, "   ").append(JournalismApplication.pendingToken).toString();
                        Log.d(TAG, msg);
                        String recipientPRCId = null;

                        // A JsonException anywhere in this block is caught, so the display name
                        // keeps whatever value it had reached. For example, it stays the raw name
                        // text when that text cannot be parsed, and the level fields are then left
                        // unset.
                        try {
                            // {"type":"one_on_one","name":"{username}"}
                            JsonObject convNameObj = new JsonObject(displayName);
                            displayName = convNameObj.get("name").toString();

                            // Without a "type", the display name becomes the inner "name" and the
                            // level and sort fields are not set.
                            if (convNameObj.map.containsKey("type")) {
                                displayName = convNameObj.get("name").toString();
                                String type = convNameObj.get("type").toString();

                                if (type.equalsIgnoreCase("one_on_one")) {
                                    JsonArray users = convNameObj.getArray("users");
                                    displayName = convNameObj.get("name").toString();


                                    // the first participant other than the current user names the conversation
                                    for (int i = 0; i < users.length(); i++) {
                                        // The loop stops at the first participant whose prcid
                                        // differs from pendingToken, whether or not a contact is
                                        // found. If every participant matches the token, the
                                        // display name stays the inner "name".
                                        if (!users.getObject(i).get("prcid").toString().equalsIgnoreCase(JournalismApplication.pendingToken)) {
                                            String selection = "prcId= ?";
                                            String[] selectionArgs = {users.getObject(i).get("prcid").toString()};

                                            Cursor cursor = context.getContentResolver().query(
                                                    ContactsMapProvider.contentUri,
                                                    new String[]{
                                                            "displayname",
                                                            "rawContactId"
                                                    },
                                                    selection,
                                                    selectionArgs,
                                                    null
                                            );
                                            if (cursor != null && cursor.moveToNext()) {
                                                // A matched contact supplies the display name, and
                                                // its prcid and raw contact row become the
                                                // conversation's refId and rowId.
                                                displayName = cursor.getString(0);
                                                recipientPRCId = users.getObject(i).get("prcid").toString();
                                                conversation.refId = recipientPRCId;
                                                // rawContactId is read as a string and parsed to an
                                                // int.
                                                conversation.rowId = Integer.parseInt(cursor.getString(1));
                                                cursor.close();
                                                break;
                                            }
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                            // With no contact row, the participant's own "name" is
                                            // used, and recipientPRCId stays null, so no contact
                                            // update follows.
                                            displayName = users.getObject(i).get("name").toString();
                                            recipientPRCId = null;
                                            break;
                                        }
                                    }
                                    // All three recognised types get the same values: writeLevel
                                    // 1, adminLevel 0 and sortIndex 3.
                                    conversation.writeLevel = 1;
                                    conversation.adminLevel = 0;
                                    conversation.sortIndex = 3;
                                } else if (type.equalsIgnoreCase("topic")) {
                                    displayName = "#" + displayName;

                                    conversation.writeLevel = 1;
                                    conversation.adminLevel = 0;
                                    conversation.sortIndex = 3;

                                } else if (type.equalsIgnoreCase("guru")) {
                                    conversation.writeLevel = 1;
                                    conversation.adminLevel = 0;
                                    conversation.sortIndex = 3;
                                    displayName = "@" + displayName;
                                }
                            }
                        } catch (JsonException jsone) {
                            jsone.printStackTrace();
                        }
                        conversation.name = displayName;

                        // cid
                        if (conversationObj.map.containsKey("cid")) {
                            conversation.cid = conversationObj.get("cid").toString();
                            // saveOrUpdateAll takes a list, so the single conversation is wrapped
                            // in one.
                            ArrayList<Conversation> conversations = new ArrayList<Conversation>();
                            conversations.add(conversation);
                            try {
                                Conversation.saveOrUpdateAll(context, conversations);
                                // Only a one-on-one conversation whose participant matched a
                                // contacts-map row reaches this; that row gets invitestate 4 and
                                // the conversation id.
                                if (recipientPRCId != null) {
                                    // update contact's status
                                    String selection = "prcId=?";
                                    ContentValues values = new ContentValues();
                                    values.put("invitestate", Integer.valueOf(4));
                                    values.put("convid", conversation.cid);
                                    String[] selectionArgs = {recipientPRCId};
                                    context.getContentResolver().update(ContactsMapProvider.contentUri, values, selection, selectionArgs);
                                }
                                result.success = true;
                                // The conversation id is returned to the caller in resMessage.
                                result.resMessage = conversation.cid;
                                result.errorCode = 0;
                            } catch (ServiceException e) {
                                // A ServiceException leaves success false and errorCode 2, as
                                // preset above.
                                e.printStackTrace();
                            }
                        } else {
                            result.success = false;
                            result.errorCode = 3;
                            result.errorString = "Conversation Id not found";
                        }

                    } else {
                        result.success = false;
                        result.errorCode = 3;
                        result.errorString = "Conversation Name not found";
                    }


                } else {
                    // This runs when the status is neither missing nor "success" and no nested
                    // "conversation" exists; the "message" key is read with get, not optString.
                    result.errorString = obj.get("message").toString();
                    result.errorCode = 1;
                    result.success = false;
                }
                break;

            case 307:
                result.success = false;
                // Code 307 reads "errorMessage", while -1 and 500 read "message".
                result.errorString = obj.optString("errorMessage");
                break;

            case 500:
                result.success = false;
                result.errorString = obj.optString("message");
                result.errorString = obj.optString("message");
                break;
        }

        return result;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        // Array replies are not handled here, and the method always returns null.
        return null;
    }
}
