/*
 * Wraps a mail reply: when the top level has rmail, the response succeeds with that object's JSON
 * text as resMessage and statusMessage "success". Otherwise it fails with statusMessage "failure"
 * and an info log. The whole object is logged at debug level first. A JsonException gives
 * errorCode -1 with its message, and parseArray returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message2.ChatUtils;
import app.chat.message2.ChatUtils.LogLevel;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class MailResponseParser extends SettingsParser<ResponseType> {
    /**
     * Creates the parser; the context is not used.
     *
     * @param context
     */
    public MailResponseParser(Context context) {

    }

    @Override
    public ResponseType parseObject(JsonObject object) {
        ServerResponse response;
        ChatUtils.logByLevel(LogLevel.DEBUG, "f", object.toString());

        try {


            response = new ServerResponse();
            if (object.map.containsKey("rmail")) {
                response.success = true;
                // Concatenating with "" turns the nested object into its string form.
                response.resMessage = object.getJsonObject("rmail") + "";
                response.statusMessage = "success";

            } else {

                response.success = false;
                response.statusMessage = "failure";

                ChatUtils.logByLevel(LogLevel.INFO, "f", "No valid response found");
            }


        } catch (JsonException e) {

            response = new ServerResponse();
            response.success = false;
            response.errorCode = -1;
            response.errorString = e.getLocalizedMessage();
        }

        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        return null;
    }
}
