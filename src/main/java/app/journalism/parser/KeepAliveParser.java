/*
 * Interprets a keep-alive reply held in a conv object. Whenever conv is present, the response is
 * marked successful and statusMessage carries its status. Only status success fills resMessage
 * from keepalive; other statuses leave it empty. A missing conv gives a fixed failure message, and
 * any exception reports its localized message. The context argument is ignored and parseArray
 * returns null.
 */
package app.journalism.parser;

import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

public class KeepAliveParser extends SettingsParser {

    public KeepAliveParser(Context context) {

    }

    @Override
    public ResponseType parseObject(JsonObject object) {
        ServerResponse response = new ServerResponse();
        try {

            JsonObject conv = object.getJsonObject("conv");
            if (null != conv) {
                String status = conv.get("status").toString();
                // Here success means a conv object was read, not that its status was success.
                response.success = true;
                response.statusMessage = status;

                if ("success".equalsIgnoreCase(status)) {
                    response.resMessage = conv.get("keepalive").toString();

                } else if ("failure".equalsIgnoreCase(status)) {

                    response.resMessage = "";

                } else {

                    response.resMessage = "";

                }

            } else {


                response.success = false;
                response.statusMessage = "Unable to perform Keep-Alive";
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
