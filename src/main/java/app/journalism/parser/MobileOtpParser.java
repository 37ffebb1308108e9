/*
 * Reads the "@attributes" object of a mobile OTP response. A responsecode of 200 or 206 gives
 * success, with the code in statusMessage and the server text in resMessage. parseArray always
 * returns null.
 */
package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class MobileOtpParser  extends SettingsParser<ResponseType> {

  @Override
  public ResponseType parseObject(JsonObject responseObject) throws JsonException {
    ServerResponse response = new ServerResponse();

    JsonObject contactObject = responseObject.optJsonObject("@attributes");
    // A missing attributes object or responsecode is the only explicit failure, with error code 1.
    if (contactObject == null || !contactObject.map.containsKey("responsecode")) {
      response.success = false;
      response.errorString = "Mobile OTP error.";
      response.errorCode = 1;
      return response;
    } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("200")) {
      String message = contactObject.optString("message");

      String responsecode = contactObject.optString("responsecode");
      response.statusMessage = responsecode;
      response.resMessage = message;
      response.success = true;

    } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("206")) {
      String message = contactObject.optString("message");

      String responsecode = contactObject.optString("responsecode");
      response.statusMessage = responsecode;
      response.resMessage = message;
      response.success = true;
    }
    return response;
  }

  @Override
  public ResponseType parseArray(JsonArray jsonArray) {
    return null;
  }
}
