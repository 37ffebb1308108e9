/*
 * Parses an OTP verification response from its "@attributes" object. On code 200 it stores
 * profileId, email and display_name in the app helper's string cache and saved values. When "show"
 * is "Happening" it also parses the embedded config with SettingsJsonParser and sets
 * rediffmp_login_done; otherwise it clears that flag. Code 206 gives success with only the message
 * and code, and a missing code gives error code 1.
 */
package app.journalism.parser;

import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.settings.parse.SettingsJsonParser;

import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class OtpVerifyParser  extends SettingsParser<ResponseType> {

  /**
   * Kept only to build the SettingsJsonParser for the embedded config.
   */
  public Context context;

  public OtpVerifyParser(Context context) {
    this.context = context;
  }
  @Override
  public ResponseType parseObject(JsonObject responseObject) throws JsonException {
    ServerResponse response = new ServerResponse();
    String show = "";
    JsonObject contactObject = responseObject.optJsonObject("@attributes");

    if (contactObject != null && contactObject.map.containsKey("responsecode")) {
      if (contactObject.get("responsecode").toString().equalsIgnoreCase("200")) {

        String profileId = contactObject.optString("profileId");
        // Each value goes both to the in-memory cache and to saved storage, so reads from either
        // one agree.
        RediffApplication.appHelper.stringCache.put("profileId", profileId);
        RediffApplication.appHelper.saveValue("profileId", profileId);
        String email = contactObject.optString("email");
        RediffApplication.appHelper.stringCache.put("email", email);
        RediffApplication.appHelper.saveValue("email", email);
        String displayName = contactObject.optString("display_name");
        RediffApplication.appHelper.stringCache.put("display_name", displayName);
        RediffApplication.appHelper.saveValue("display_name", displayName);
        String message = contactObject.optString("message");

        String responsecode = contactObject.optString("responsecode");
        show = contactObject.optString("show");
        response.showFlag = show;
        response.statusMessage = responsecode;
        response.resMessage = message;

        // Case-sensitive match on the exact text "Happening".
        if (show.equals("Happening")) {
          String config = contactObject.optString("config");
          // config is JSON carried as a string. A JsonException from this parse leaves
          // parseObject, after the profile values are already saved and before the login flag is
          // set.
          JsonObject settingsObject = new JsonObject(config);
          SettingsJsonParser parser = new SettingsJsonParser(context);
          parser.parseObject(settingsObject);
          RediffApplication.appHelper.setBoolean("rediffmp_login_done", true);
        }
        else {
          RediffApplication.appHelper.setBoolean("rediffmp_login_done", false);
        }
        response.success = true;

      } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("206")) {
        String message = contactObject.optString("message");

        String responsecode = contactObject.optString("responsecode");
        response.statusMessage = responsecode;
        response.resMessage = message;
        response.success = true;
      }
    } else {
      response.success = false;
      response.errorString = "Verify OTP error.";
      response.errorCode = 1;
      return response;
    }
    return response;
  }

  @Override
  public ResponseType parseArray(JsonArray jsonArray) {
    return null;
  }
}
