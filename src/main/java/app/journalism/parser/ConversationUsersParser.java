/*
 * Handles a reply describing the members of one conversation. From the "conv" object it stores the
 * member count on that conversation's row, then rebuilds the conversation's member rows when a
 * "users" array is present. Each member is built as a Conversation carrying the cid, its user id
 * and name, a display name looked up in the address book provider, privilege levels and a creation
 * time. Existing member rows for the cid are deleted before Conversation.saveUsers writes the new
 * list. An exception anywhere ends the parse with success false and the exception message as
 * statusMessage.
 */
package app.journalism.parser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jallenor.android.journalism.provider.AddressBookProvider;
import com.jallenor.android.journalism.provider.ConversationListProvider;
import com.jallenor.android.journalism.provider.ConversationUserListProvider;

import app.chat.message.Conversation;
import app.chat.message2.ChatUtils;
import j.b.JsonArray;
import j.b.JsonObject;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import java.util.ArrayList;

/**
 * Parser to save the participants of a conversation into db.
 */
public class ConversationUsersParser extends SettingsParser<ResponseType> {

    public Context context;

    public ConversationUsersParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) {
        ServerResponse serverResponse = new ServerResponse();

        try {

            JsonObject connectionJsonObject = jsonObject.getJsonObject("conv");

            if (connectionJsonObject != null) {
                String status = connectionJsonObject.get("status").toString();
                // success is true whenever a status was read, even a non-success one, and the
                // status text goes to statusMessage, so callers must check that text to learn the
                // server's outcome.
                serverResponse.success = true;
                serverResponse.statusMessage = status;

                // The comparison ignores case, so "SUCCESS" also passes; any other status returns
                // with no database change.
                if ("success".equalsIgnoreCase(status)) {
                    String cid = connectionJsonObject.get("cid").toString();
                    String strCount = connectionJsonObject.get("count").toString();
                    int totalCount = 0;
                    // An empty or blank count stays 0, while a non-numeric one throws
                    // NumberFormatException; the outer catch turns that into a failed response
                    // before anything is written.
                    if (strCount != null && !"".equalsIgnoreCase(strCount.trim())) {
                        totalCount = Integer.parseInt(strCount);
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("total_user", totalCount);
                    // The count is written even when the users array is absent, so total_user can
                    // change while the member list does not.
                    context.getContentResolver().update(ConversationListProvider.contentUri, cv,
                            "cid=?", new String[]{cid});

                    if (connectionJsonObject.map.containsKey("users")) {
                        JsonArray convUserArray = connectionJsonObject.getJsonArray("users");

                        if (convUserArray != null) {
                            ArrayList<Conversation> conversations = new ArrayList<Conversation>();

                            JsonObject userObject;
                            JsonObject privilegeObject;
                            for (int i = 0; i < convUserArray.length(); i++) {

                                Conversation conversationUser = new Conversation();
                                conversationUser.cid = cid;
                                userObject = convUserArray.getJsonObject(i);

                                String user = userObject.get("user").toString();
                                String name = userObject.get("name").toString();

                                conversationUser.profileId = user;
                                conversationUser.name = name;


                                try {
                                    // The user value is compared with the address book's email
                                    // column; a failed lookup is only logged and leaves
                                    // displayName unset for that member.
                                    Cursor cursor = context.getContentResolver().query(AddressBookProvider.contentUri,
                                            new String[]{"nickname"},
                                            "email= ?", new String[]{user}, null);

                                    // Only the first matching row is used, and with no match
                                    // displayName becomes an empty string; the cursor is closed on
                                    // both paths.
                                    if (cursor != null && cursor.moveToNext()) {
                                        String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
                                        conversationUser.displayName = nickName;
                                        cursor.close();
                                    } else {
                                        conversationUser.displayName = "";
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e("a.k.a.a.m.k", "parse: " + e.getLocalizedMessage());
                                }

                                privilegeObject = userObject.getJsonObject("privilege");

                                // writeLevel is always set: 1 when the RW field reads "RW" in any
                                // case, otherwise 0. The other three levels are assigned for one
                                // value each (archival "N" to 0, isadmin "Y" to 1, visibility "N"
                                // to 0) and otherwise keep whatever a new Conversation holds.
                                if ("RW".equalsIgnoreCase(privilegeObject.get("RW").toString())) {
                                    conversationUser.writeLevel = 1;
                                } else {
                                    conversationUser.writeLevel = 0;
                                }
                                if ("N".equalsIgnoreCase(privilegeObject.get("archival").toString())) {
                                    conversationUser.archiveLevel = 0;
                                }
                                if ("Y".equalsIgnoreCase(privilegeObject.get("isadmin").toString())) {
                                    conversationUser.adminLevel = 1;
                                }
                                if ("N".equalsIgnoreCase(privilegeObject.get("visibility").toString())) {
                                    conversationUser.visibility = 0;
                                }

                                // This defaults to the parse time; a crtime that is not a number
                                // is ignored and the default stays.
                                long crTime = System.currentTimeMillis();

                                try {
                                    if (privilegeObject.map.containsKey("crtime")) {
                                        crTime = Long.valueOf(privilegeObject.get("crtime").toString());
                                    }
                                } catch (NumberFormatException nfe) {
                                }

                                conversationUser.createdTime = crTime;
                                conversations.add(conversationUser);
                            }

                            // Old rows are deleted only after every member has parsed, so an
                            // exception inside the loop leaves the stored member list untouched.
                            context.getContentResolver().delete(ConversationUserListProvider.contentUri,
                                    "cid=?",
                                    new String[]{cid});

                            Conversation.saveUsers(context, conversations, cid);
                        }
                        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "a.k.a.a.m.k", "done Count for cid: " + cid);
                    }
                }
            }
        } catch (Exception e) {
            serverResponse.success = false;
            serverResponse.statusMessage = e.getLocalizedMessage();
        }
        return serverResponse;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
