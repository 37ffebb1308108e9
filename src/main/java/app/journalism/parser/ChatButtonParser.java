/*
 * Reads chat feature switches from rmail.show_button and stores each as an int in the shared app
 * helper under the same key name. rbolchatupload, rbolchatdownload and rbolchatcreategroup are
 * required, while rbolchatcreatedynamicgroup is stored only when present. Any exception yields
 * success false with its message, but values stored before the failure stay written. success is
 * not set when rmail or show_button is absent. The context argument is ignored and parseArray
 * returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.androidlib.RediffApplication;

import j.b.JsonArray;
import j.b.JsonObject;

public class ChatButtonParser extends SettingsParser<ServerResponse> {

    public ChatButtonParser(Context context) {


    }


    @Override
    public ResponseType parseObject(JsonObject object) {
        ServerResponse response = new ServerResponse();
        try {

            JsonObject mailObject = object.getJsonObject("rmail");
            if (null != mailObject) {
                JsonObject buttonObject = mailObject.getJsonObject("show_button");
                if (null != buttonObject) {

                    // success is set before the reads, so a later getInt failure flips it back to
                    // false in the catch.
                    response.success = true;

                    int isUploadAllowed = buttonObject.getInt("rbolchatupload");
                    RediffApplication.appHelper.setInt("rbolchatupload", isUploadAllowed);

                    int isDownloadAllowed = buttonObject.getInt("rbolchatdownload");
                    RediffApplication.appHelper.setInt("rbolchatdownload", isDownloadAllowed);

                    int isCreateGroupAllowed = buttonObject.getInt("rbolchatcreategroup");
                    RediffApplication.appHelper.setInt("rbolchatcreategroup", isCreateGroupAllowed);
                    if (buttonObject.map.containsKey("rbolchatcreatedynamicgroup"))
                    {
                        int isCreateDynamicGroupAllowed = buttonObject.getInt("rbolchatcreatedynamicgroup");
                        RediffApplication.appHelper.setInt("rbolchatcreatedynamicgroup", isCreateDynamicGroupAllowed);

                    }


                }

            }


        } catch (Exception e) {
            response.success = false;
            response.statusMessage = e.getLocalizedMessage();
        }

        return response;

    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        return null;
    }
}
