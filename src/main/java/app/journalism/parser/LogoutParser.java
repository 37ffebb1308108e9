/*
 * Logs the logout reply and reads the result string of its nested object. resMessage becomes
 * "success" when any colon-separated part equals "success", ignoring case and surrounding spaces,
 * and "failure" otherwise. The response always has success true and statusMessage "200". A parse
 * exception gives resMessage "success" with errorString "failure".
 */
package app.journalism.parser;

import android.content.Context;
import android.util.Log;

import com.jallenor.android.enterprisechat.R;

import app.helpers.AppUtils;
import j.b.JsonArray;
import j.b.JsonObject;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

/**
 * Parser for the logout response.
 */

public class LogoutParser extends SettingsParser<ResponseType> {
    public Context context;
    public final String tag = LogoutParser.class.getSimpleName();

    public LogoutParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) {

        ServerResponse serverResponse = new ServerResponse();

        String appError = context.getString(R.string.login_error);

        String json = jsonObject.toString();

        Log.d(tag, AppUtils.newBuilderWith("Logout response is ").append(json).toString());
        try {


            JsonObject resultFromRmail = jsonObject.
                    getJsonObject("rmail");

            String result = resultFromRmail.get("result").toString();

            // A result such as "ok:success" counts as success, while a blank result leaves
            // resMessage null.
            if (result != null && !"".equalsIgnoreCase(result.trim())) {

                String[] arr = result.split(":");
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] != null && "success".equalsIgnoreCase(arr[i].trim())) {
                        serverResponse.resMessage = "success";
                    }
                }
                if (serverResponse.resMessage == null)
                    serverResponse.resMessage = "failure";
            }

            // These fields are set even when resMessage is "failure", so callers have to read
            // resMessage for the outcome.
            serverResponse.success = true;
            serverResponse.statusMessage = "200";
            serverResponse.errorCode = 0;

        } catch (Exception e) {

            serverResponse.errorString = "failure";
            serverResponse.success = true;
            serverResponse.statusMessage = "200";
            serverResponse.resMessage = "success";
            Log.e(tag, AppUtils.newBuilderWith("parseError: ").append(e.getMessage()).toString());
        }

        return serverResponse;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
