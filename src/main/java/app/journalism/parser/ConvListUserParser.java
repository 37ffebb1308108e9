/*
 * Parses a server reply that lists the members of one conversation and stores each member as a
 * Conversation row under that conversation's id. parseObject reads the "conv" object and turns its
 * status into an error code. It then builds one model per entry of "users", looking up each user's
 * nickname in the address-book provider and copying that user's privilege flags. The models
 * collect in conversationList, which is emptied at the start of every call, so it holds only the
 * latest reply. The list is saved in one call, and the outcome is returned in a new ServerResponse
 * that is also kept in result.
 */
package app.journalism.parser;

import android.content.Context;
import android.database.Cursor;

import app.helpers.AppUtils;
import app.chat.message.Conversation;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.provider.AddressBookProvider;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

public class ConvListUserParser extends SettingsParser<ResponseType> {

    /**
     * JSON keys read from the reply. They are public and non-final, so a caller can change them
     * before parsing. rwValue is passed to getString as a key of the privilege object, and the
     * value read there is compared with "RW".
     */
    public String convKey = "conv";
    public String usersKey = "users";
    public String countKey = "count";
    public String cidKey = "cid";
    public String privilegeKey = "privilege";
    public String archivalKey = "archival";
    public String visibilityKey = "visibility";
    public String rwValue = "RW";
    public String isAdminKey = "isadmin";
    public String isSuperAdminKey = "issuperadmin";
    public String userKey = "user";
    public String statusKey = "status";
    public String errorMsgKey = "error_msg";

    /**
     * parseObject uses context for the address-book query and passes it to the delete and save
     * calls, so it must be set before parsing.
     */
    public Context context = null;
    /**
     * mode and conversationType only take effect together: when both are 0, the stored users of
     * the cid are deleted before the new list is saved.
     */
    public int mode = -1;
    public int conversationType = -1;
    public ServerResponse result;
    public ArrayList<Conversation> conversationList = new ArrayList<Conversation>();
    public ConvListUserParser(Context context,int type, int mode) {
        this.context = context;
        this.conversationType = type;
        this.mode = mode;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) throws JsonException {

        // Clearing the list keeps a reused parser from saving users left over from an earlier
        // reply along with this one.
        if (this.conversationList != null)
            this.conversationList.clear();

        this.result = new ServerResponse();

        JsonObject conv = jsonObject.getJsonObject(convKey);

        // Only a status equal to "success", compared case-sensitively, gives code 200. A missing
        // status or any other value, such as "Success" or "failure", gives -1 and leads to the
        // branch that reads error_msg.
        if (conv.map.containsKey("status")) {
            if (conv.optString("status").equals("success")) {
                result.errorCode = 200;
            } else {
                result.errorCode = -1;//unkown error case
            }
        } else {
            result.errorCode = -1;//unknown error case
        }

        switch (result.errorCode) {
            case 200:

                // resMessage carries the whole conv object as text, not a single field.
                result.resMessage = String.valueOf(conv);
                try {
                    Integer.parseInt(conv.optString(countKey));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!conv.has(statusKey) || !conv.getString(statusKey).equals("failure"))
                {
                    // The conversation id is read once and stamped on every user model; it is also
                    // the key for the delete and the save below.
                    String email = conv.getString(cidKey);
                    JsonArray users = conv.getJsonArray(usersKey);
                    int len = users.length();
                    for (int i = 0; i < len; i++) {
                        JsonObject parentObj = users.getJsonObject(i);
                        Conversation convModel = new Conversation();

                        // name is set whenever the user key exists, even to an empty string, while
                        // profileId and displayName below are set only for a non-empty value.
                        if(parentObj.has(userKey)){
                            convModel.name=parentObj.getString(userKey);//updating name with email id
                        }

                        if (parentObj.has(userKey) && !(parentObj.getString(userKey).equals(""))) {

                            convModel.profileId = parentObj.getString(userKey);
                            String displayName = "";
                            Cursor cur = null;
                            try {
                                // Asks the address book for the nickname of rows whose email
                                // equals the user value, and only the first matching row is used.
                                // With no match, displayName becomes "". If the query throws, the
                                // error is logged and displayName keeps its default value. The
                                // finally block closes the cursor on every path.
                                cur = context.getContentResolver().query(
                                        AddressBookProvider.contentUri,
                                        new String[]
                                                {"nickname"}
                                        ,
                                        "email= ?",
                                        new String[]
                                                {parentObj.getString(userKey)}
                                        ,
                                        null
                                );
                                if (cur != null && cur.moveToNext()) {
                                    displayName = cur.getString(0);
                                    convModel.displayName = displayName;
                                } else{
                                    convModel.displayName = "";
                                }
                            } catch (Exception e){
                                AppUtils.logErrorTag(e, AppUtils.newBuilderWith("parse: "),"ConvListUserParser");
                            } finally {
                                if (cur != null)
                                    cur.close();
                            }
                        }
                        // cid is assigned to every model, including entries without a user value.
                        convModel.cid = email;

                        if (parentObj.has(privilegeKey)) {
                            JsonObject privObj = parentObj.getJsonObject(privilegeKey);

                            // writeLevel is always set, to 1 or 0. archiveLevel, adminLevel and
                            // visibility are set only for their matching values and otherwise keep
                            // the Conversation defaults. isadmin "Y" gives adminLevel 1, and
                            // issuperadmin "Y" then raises it to 2, so both flags set to "Y" end
                            // at 2.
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
                                // No creation time is read from this reply, so the parse time is
                                // used, and only for entries that carry a privilege object.
                                convModel.createdTime = System.currentTimeMillis();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Every entry of users is added, so the saved list has one model per array
                        // element.
                        conversationList.add(convModel);
                    }

                    try {
                        // The delete runs before saveUsers so that the save starts from an empty
                        // member set for this cid.
                        if (conversationType == 0 && mode == 0)
                            Conversation.deleteUsersByCid(context, email);
                        Conversation.saveUsers(context, conversationList,
                                email);
                        // A stored list ends with errorCode 0, not 200, so callers see 0 after a
                        // successful save.
                        result.success = true;
                        result.errorCode = 0;
                    } catch (ServiceException e) {
                        // A ServiceException from the delete or the save supplies the code and
                        // message, and success is not set on this path.
                        result.errorCode = e.errorCode;
                        result.errorString = e.errorMessage;
                        e.printStackTrace();
                    }

                }
                else
                {
                    result.errorCode = 7;
                    result.errorString = conv.getString(errorMsgKey);
                    result.success = false;
                }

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

                // For code -1 the message comes from error_msg through optString, so a missing key
                // does not throw here.
                result.success = false;
                result.errorString = conv.optString(errorMsgKey);
                result.errorString = conv.optString(errorMsgKey);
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
