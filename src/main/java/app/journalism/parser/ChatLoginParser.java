/*
 * Turns a chat-login JSON reply into a ServerResponse and, after a successful login, stores the
 * user's identity, session strings and feature flags through RediffApplication.appHelper. When an
 * "rmail" object is present, one of three branches runs. A two-factor reply hands back the
 * verification URL. A reply carrying "Rl" caches and saves identity values, the raw reply and the
 * show_button flags. Any other reply copies "msg" as the error. Without "rmail", only a profile id
 * derived from a top-level "Rl" is stored and the login is reported as successful. Every stored
 * string is written both to stringCache and through saveValue.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message2.DefaultResponse;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.support.DimensionUtils;

import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class ChatLoginParser extends SettingsParser<ResponseType> {


    /**
     * The context is ignored, and the class keeps no fields of its own.
     */
    public ChatLoginParser(Context context) {

    }


    @Override
    public ResponseType parseObject(JsonObject obj) throws JsonException {

        // Fields stay at their DefaultResponse starting values unless a branch sets them; for
        // example, the two-factor-disabled branch never sets statusMessage.
        ServerResponse result = new DefaultResponse();

        JsonObject rmail = obj.optObject("rmail");
        if (rmail != null) {

            // "twoFA" is checked first, so a reply holding both "twoFA" and "Rl" takes this branch
            // and stores no identity.
            if (rmail.map.containsKey("twoFA")) {

                Object oValue = rmail.get("twoFA");

                // The comparison uses the value's string form and ignores case, so a numeric 1 and
                // the text "1" both count as enabled; any other value, such as 0, falls to the
                // disabled branch.
                if ("1".equalsIgnoreCase(oValue.toString())) {
                    String sUrl = rmail.get("twoFAUrl").toString();
                    result.success = true;
                    // The URL is returned in resMessage with success true, so a caller tells this
                    // two-factor step from a finished login by statusMessage "217" rather than by
                    // success.
                    result.resMessage = sUrl;
                    result.statusMessage = "217";

                } else {
                    result.success = false;
                    result.resMessage = "Got 2FA as disabled";
                }

            } else if (rmail.map.containsKey("Rl")) {

                // The profile id is derived from "Rl" by DimensionUtils.toProfileId, while the
                // email and display name below store that same "Rl" text unchanged.
                String profileId = DimensionUtils.toProfileId(rmail.optString("Rl"));
                RediffApplication.appHelper.stringCache.put("profileId", profileId);
                RediffApplication.appHelper.saveValue("profileId", profileId);

                String email = rmail.optString("Rl");
                RediffApplication.appHelper.stringCache.put("email", email);
                RediffApplication.appHelper.saveValue("email", email);

                String displayName = rmail.optString("Rl");
                RediffApplication.appHelper.stringCache.put("display_name", displayName);
                RediffApplication.appHelper.saveValue("display_name", displayName);

                // The login-done and logout-done flags are set together to opposite values.
                RediffApplication.appHelper.setBoolean("rediffmp_login_done", true);
                RediffApplication.appHelper.setBoolean("rediffmp_logout_done", false);

                String ols = rmail.optString("ols");
                String els = rmail.optString("els");
                RediffApplication.appHelper.stringCache.put("ols", ols);
                RediffApplication.appHelper.saveValue("ols", ols);
                RediffApplication.appHelper.stringCache.put("els", els);
                RediffApplication.appHelper.saveValue("els", els);


                // The whole top-level reply, not only the "rmail" part, is saved as text.
                String loginResponse = obj.toString();
                RediffApplication.appHelper.stringCache.put("login_response", loginResponse);
                RediffApplication.appHelper.saveValue("login_response", loginResponse);
                result.statusMessage = "200";
                result.showFlag = "Chat";
                // Flags are copied only when "show_button" exists. Only the create-dynamic-group
                // flag is checked with containsKey first; the other five are read with no presence
                // check.
                JsonObject showBtnObj = rmail.getObject("show_button");
                if (showBtnObj != null) {
                    int iRBOLChatUpload = showBtnObj.getInt("rbolchatupload");
                    RediffApplication.appHelper.setInt("rbolchatupload", iRBOLChatUpload);

                    int iRBOLChatDownload = showBtnObj.getInt("rbolchatdownload");
                    RediffApplication.appHelper.setInt("rbolchatdownload", iRBOLChatDownload);

                    int iRBOLChatCreateGroup = showBtnObj.getInt("rbolchatcreategroup");
                    RediffApplication.appHelper.setInt("rbolchatcreategroup", iRBOLChatCreateGroup);
/*group creator flag
 * */
                    if (showBtnObj.map.containsKey("rbolchatcreatedynamicgroup")) {
                        int iCreatedGrpFlag = showBtnObj.getInt("rbolchatcreatedynamicgroup");
                        RediffApplication.appHelper.setInt("rbolchatcreatedynamicgroup", iCreatedGrpFlag);
                    }

                    int iRBOLChat = showBtnObj.getInt("rbolchat");
                    RediffApplication.appHelper.setInt("rbolchat", iRBOLChat);
/*for hiding/showing 1:1 chat button */
                    int iRBOLIndividualChat = showBtnObj.getInt("rbolindividualchat");
                    RediffApplication.appHelper.setInt("rbolindividualchat", iRBOLIndividualChat);

                }

                // Success is reported only after every store and flag copy above has run.
                result.success = true;
            } else {
                // This branch runs when "rmail" has neither "twoFA" nor "Rl". The same "msg" text
                // goes into both resMessage and errorString.
                result.resMessage = rmail.optString("msg");
                result.errorString = rmail.optString("msg");
                result.statusMessage = "205";
                result.success = false;

            }


        } else {
            // Without "rmail", only the profile id is stored. Email, display name, session
            // strings, flags and the raw reply are left as they were.
            String profileId = DimensionUtils.toProfileId(obj.optString("Rl"));
            RediffApplication.appHelper.stringCache.put("profileId", profileId);
            RediffApplication.appHelper.saveValue("profileId", profileId);
            result.statusMessage = "200";
            result.showFlag = "Chat";
            result.success = true;
        }

        return result;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        // Array replies are not handled here, and the method always returns null.
        return null;
    }


}
