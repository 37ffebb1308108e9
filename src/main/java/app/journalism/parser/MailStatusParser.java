/*
 * Reads a mail request's status from "rmail". For status "success", resMessage gets "message"; for
 * "failure", it gets "reason"; the raw status goes into statusMessage. Any exception is caught and
 * marks the response failed, with the exception text in statusMessage.
 */
package app.journalism.parser;

import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

public class MailStatusParser extends SettingsParser<ResponseType> {


    public MailStatusParser(Context context) {

    }


    @Override
    public ResponseType parseObject(JsonObject obj) {
        ServerResponse response = new ServerResponse();
        try {

            JsonObject rmail = obj.getObject("rmail");
            if (rmail != null) {
                String status = rmail.get("status").toString();
                // Success is true for any status value, including "failure", so callers tell
                // outcomes apart by statusMessage. A status other than the two handled ones leaves
                // resMessage unset.
                response.success = true;
                response.statusMessage = status;
                if ("success".equalsIgnoreCase(status)) {
                    response.resMessage = rmail.get("message").toString();

                } else if ("failure".equalsIgnoreCase(status)) {
                    response.resMessage = rmail.get("reason").toString();
                }
            }
        } catch (Exception jsone) {
            response.success = false;
            response.statusMessage = jsone.getLocalizedMessage();

        }

        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        return null;
    }
}
