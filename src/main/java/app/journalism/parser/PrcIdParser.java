/*
 * Reads "responsecode" from the "@attributes" object and maps it to a ServerResponse. Code 200
 * returns message, code and email with success true, and 206 returns the same without email. A
 * missing attributes object or code gives errorCode 1 with a fixed message.
 */
package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

/**
 * The Class PrcIdParser.
 */
public class PrcIdParser extends SettingsParser<ResponseType> {

    @Override
    public ResponseType parseObject(JsonObject resObj) throws JsonException {

        ServerResponse response = new ServerResponse();
        // optJsonObject gives null for a missing key, which leads to the error branch below.
        JsonObject attributes = resObj.optJsonObject("@attributes");
        if (attributes != null && attributes.map.containsKey("responsecode")) {
            // The code is compared in its string form, case-insensitively.
            if (attributes.get("responsecode").toString().equalsIgnoreCase("200")) {
                String message, responsecode, email;

                message = attributes.optString("message");
                responsecode = attributes.optString("responsecode");
                email = attributes.optString("email");
                response.statusMessage = responsecode;
                response.resMessage = message;
                response.email = email;
                response.success = true;
                return response;
            } else if (attributes.get("responsecode").toString().equalsIgnoreCase("206")) {

                String message, responsecode;

                message = attributes.optString("message");
                responsecode = attributes.optString("responsecode");

                response.statusMessage = responsecode;
                response.resMessage = message;
                response.success = true;

            }
        } else {

            response.success = false;
            response.errorString = "Unable to find the prc ID for the specified contact ID.";
            response.errorCode = 1;
            return response;
        }
        // Reached for 206 and for any code other than 200 or 206; in the latter case no field of
        // the response is set.
        return response;
    }

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

}
