/*
 * Wraps a JSON error reply into a ServerResponse marked successful, with "errorMessage" in
 * errorString and the whole reply text in resMessage; array replies give null.
 */
package app.journalism.parser;

import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

public class ErrorParser extends SettingsParser<ResponseType> {


    public ErrorParser(Context context) {

    }


    @Override
    public ResponseType parseObject(JsonObject obj) {
        ServerResponse response = new ServerResponse();

        response.success = true;
        response.errorString = obj.optString("errorMessage");
        response.resMessage = obj.toString();

        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray array) {
        return null;
    }
}
