/*
 * Turns a server JSON object into a ServerResponse whose success depends only on responseCode
 * being "200". In that case the apps message is placed in errorString. The message is read from
 * the "rjournalist" object's "appsmessage", with a fallback to the one nested in "appsstatus" when
 * it is empty. parseArray always returns null.
 */
package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

public class AppsMessageParser  extends SettingsParser<ResponseType> {

    /**
     * The action argument is not stored or used.
     */
    public AppsMessageParser(int action) {
    }

    @Override
    public ResponseType parseObject(JsonObject responseObject) {

        ServerResponse response = new ServerResponse();
        response.success = false;
        String status = responseObject.optString("status");
        String responseCode = responseObject.optString("responseCode");
        JsonObject jsonObjectResult = responseObject.optJsonObject("rjournalist");
        String appsmessage = null;
        // Any exception during this lookup is swallowed, leaving appsmessage at whatever value it
        // had reached.
        try {
            if (jsonObjectResult != null) {
                appsmessage = jsonObjectResult.optString("appsmessage");
                if (appsmessage != null && appsmessage.equals("")) {
                    // Fall back to the message nested in "appsstatus"
                    JsonObject jsonObjectAppsMessage = jsonObjectResult.getJsonObject("appsstatus");
                    if (jsonObjectAppsMessage != null) {
                        appsmessage = jsonObjectAppsMessage.optString("appsmessage");
                    }
                }
            }
        } catch (Exception e) {
        }

        // For any other code success stays false and errorString is left unset.
        if (responseCode != null && responseCode.equals("200")) {
            response.success = true;
            response.errorCode = 0;
            response.errorString = appsmessage;
        }

        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
