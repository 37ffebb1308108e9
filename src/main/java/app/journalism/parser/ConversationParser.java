/*
 * Reads the conv object of a reply and, when its status is success, deletes the stored
 * conversation named by cid through Conversation.deleteConversation. Status success maps to code
 * 200; any other status, or none, maps to -1, which copies error_msg into errorString. The conv
 * key must be present, since getJsonObject's result is used directly. The context is used only for
 * the delete, and parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message.Conversation;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.ArrayList;

/**
 * Parser for conversation responses. <br>
 * Deletes the stored conversation on success.
 */
public class ConversationParser extends SettingsParser<ResponseType> {
    public ServerResponse result;

    public String convKey = "conv",
            statusKey = "status",
            errorKey = "error_msg",
            conversationIdKey = "cid";
    public Context context;

    public ConversationParser(Context context1) {
        context = context1;

    }

    @Override
    public ResponseType parseObject(JsonObject objectJsonObject) throws JsonException {

        result = new ServerResponse();
        JsonObject object = objectJsonObject.getJsonObject(convKey);

        if (object.map.containsKey(statusKey)) {
            if (object.optString(statusKey).equals("success"))
                result.errorCode = 200;
            else
                result.errorCode = -1;

        } else {
            result.errorCode = -1;

        }

        switch (result.errorCode) {
            case -1:
                result.success = false;
                result.errorString = object.optString(errorKey);
                this.result.errorString = object.optString(errorKey);
                break;
            case 200:
                ArrayList<String> conversationId = new ArrayList<String>();

                // resMessage keeps the conv object's JSON text for the caller.
                result.resMessage = String.valueOf(object);


                if ((object.has(statusKey) && object.getString(statusKey).equals("failure"))) {
                    //Handle failure reponse
                    result.errorCode = 7;
                    result.errorString = object.getString(errorKey);
                    result.success = false;
                } else {
                    //Success Handle
                    String cid = object.getString(conversationIdKey);
                    Conversation.deleteConversation(context, cid);
                    result.errorCode = 0;
                    result.success = true;
                }


                break;

            case 307:
                result.success = false;
                result.errorString = object.optString("errorMessage");

                break;

            case 500:

                result.success = false;

                this.result.errorString = object.optString("errorMessage");
                break;
        }

        return this.result;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        return null;
    }
}
