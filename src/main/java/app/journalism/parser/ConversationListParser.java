/*
 * Reads the "conv" object of a server reply and records the outcome in a ServerResponse that is
 * kept in the result field as well as returned. When the status is "success", the first entry of
 * the "conversations" array becomes a Conversation, and its name is passed to
 * Conversation.updateNames with the stored Context. A "status" of exactly "success" first gives an
 * interim errorCode of 200, and any other value or an absent key gives -1. The switch then
 * branches on that code. parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message.Conversation;
import app.exception.ServiceException;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import java.util.ArrayList;
import java.util.List;

public class ConversationListParser extends SettingsParser<ResponseType> {

    public Context context;
    public ServerResponse result;

    /**
     * Reply keys, public and non-final, so a caller may change them before parseObject runs.
     */
    public String convKey = "conv";
    public String statusKey = "status";
    public String errorKey = "error_msg";
    public String conversationsKey = "conversations";
    public String cidKey = "cid";
    public String nameKey = "name";

    public ConversationListParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) throws JsonException {

        // A fresh ServerResponse is made on every call, so the result field only holds the outcome
        // of the latest parse.
        result = new ServerResponse();

        // The status, error and conversations fields are all read from this nested object, not
        // from the top level.
        JsonObject connectionJsonObject = jsonObject.getJsonObject(convKey);
        if (connectionJsonObject.map.containsKey("status")) {
            if (connectionJsonObject.optString("status").equals("success")) {
                result.errorCode = 200;
            } else {
                result.errorCode = -1;
            }
        } else {
            result.errorCode = -1;
        }

        // The 200 is only an interim marker: the success branch rewrites errorCode to 0, so
        // callers see 0 for success and -1 for a failed or missing status.
        switch (result.errorCode) {
            case 200:

                List<Conversation> conversationList = new ArrayList<Conversation>();
                // resMessage carries the whole conv object serialised to text.
                result.resMessage = String.valueOf(connectionJsonObject);
                if (connectionJsonObject.has(statusKey) && connectionJsonObject.getString(statusKey).equals("failure")) {
                    result.errorCode = 7;
                    result.errorString = connectionJsonObject.getString(errorKey);
                    result.success = false;
                } else {
                    // Only index 0 of the array is read, so a reply listing several conversations
                    // still yields a one-element list.
                    JsonArray conversationsJsonArray = connectionJsonObject.getJsonArray(conversationsKey);
                    JsonObject value = conversationsJsonArray.getJsonObject(0);
                    String name = value.getString(nameKey);
                    String cid = value.getString(cidKey);
                    Conversation conversation = new Conversation();
                    conversation.name = name;
                    conversation.cid = cid;
                    conversationList.add(conversation);

                    // A ServiceException from updateNames is only printed, so the parse still
                    // reports success when the names were not stored.
                    try {
                        Conversation.updateNames(context, conversationList);
                    } catch (ServiceException e) {
                        e.printStackTrace();
                    }

                    this.result.errorCode = 0;
                    this.result.success = true;
                }
                break;
            // On the failure path, errorString comes from the error_msg key of the conv object.
            case -1:
                this.result.success = false;
                this.result.errorString = connectionJsonObject.optString(errorKey);
                this.result.errorString = connectionJsonObject.optString(errorKey);
                break;
            case 500:
                this.result.success = false;
                this.result.errorString = connectionJsonObject.optString("errorMessage");
                this.result.errorString = connectionJsonObject.optString("errorMessage");
                break;
            case 307:
                this.result.success = false;
                this.result.errorString = connectionJsonObject.optString("errorMessage");
                break;
        }

        return result;
    }


    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
