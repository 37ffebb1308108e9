/*
 * Reads only the outcome of a "conv" reply, with the same status handling as the conversation-list
 * parse but without reading any conversations or touching storage. The ServerResponse is kept in
 * the public result field as well as returned, and is replaced on every call. The Context passed
 * to the constructor is not kept, and parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message.Conversation;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import java.util.ArrayList;
import java.util.List;

public class StatusResponseParser extends SettingsParser<ResponseType> {

    public ServerResponse result;

    public String convKey = "conv";
    public String statusKey = "status";
    public String errorKey = "error_msg";

    public StatusResponseParser(Context context) {

    }

    /**
     * A "status" of "success" ends as errorCode 0 with success true. A missing status or any other
     * value gives -1, with errorString taken from errorKey.
     */
    @Override
    public ResponseType parseObject(JsonObject jsonObject) throws JsonException {

        result = new ServerResponse();

        // Every status and error field comes from this nested object, and the top-level object is
        // not read otherwise.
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

        // errorCode 200 is only an interim marker between the status check and this switch, and
        // the success branch turns it into 0.
        switch (result.errorCode) {
            case 200:

                List<Conversation> conversationList = new ArrayList<Conversation>();
                // resMessage is set to the serialised conv object before the outcome is decided,
                // so on success callers get the raw reply text.
                result.resMessage = String.valueOf(connectionJsonObject);
                if (connectionJsonObject.has(statusKey) && connectionJsonObject.getString(statusKey).equals("failure")) {
                    result.errorCode = 7;
                    result.errorString = connectionJsonObject.getString(errorKey);
                    result.success = false;
                } else {
                    result.errorCode = 0;
                    result.success = true;
                }
                break;
            case -1:
                result.success = false;
                result.errorString = connectionJsonObject.optString(errorKey);
                this.result.errorString = connectionJsonObject.optString(errorKey);
                break;
            case 500:
                result.success = false;
                result.errorString = connectionJsonObject.optString("errorMessage");
                this.result.errorString = connectionJsonObject.optString("errorMessage");
                break;
            case 307:
                result.success = false;
                result.errorString = connectionJsonObject.optString("errorMessage");
                break;
        }

        return result;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
