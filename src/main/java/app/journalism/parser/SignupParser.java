/*
 * Reads a signup response from its "@attributes" object. Whenever a responsecode is present the
 * result is a success, with the code in statusMessage and the server text in resMessage. Codes
 * 203, 200 and 202 also copy the email. parseArray always returns null.
 */
package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class SignupParser extends SettingsParser<ResponseType> {

  @Override
  public ResponseType parseObject(JsonObject responseObject) throws JsonException {
    ServerResponse response = new ServerResponse();
    JsonObject contactObject = responseObject.optJsonObject("@attributes");

    // Only a missing attributes object or responsecode counts as failure, with error code 1 and a
    // fixed message.
    if (contactObject == null || !contactObject.map.containsKey("responsecode")) {
      response.success = false;
      response.errorString = "Unable to signup at this point of time.";
      response.errorCode = 1;
      return response;
    } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("203")) {
      String message = contactObject.optString("message");

      String responsecode = contactObject.optString("responsecode");
      String email = contactObject.optString("email");
      response.resMessage = message;
      response.email = email;
      response.statusMessage = responsecode;
      response.success = true;
    } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("200") || contactObject.get("responsecode").toString().equalsIgnoreCase("202")) {
      String message = contactObject.optString("message");

      String responsecode = contactObject.optString("responsecode");
      String email = contactObject.optString("email");
      response.resMessage = message;
      response.statusMessage = responsecode;
      response.email = email;
      response.success = true;

    } else if (contactObject.get("responsecode").toString().equalsIgnoreCase("206")) {
      String message = contactObject.optString("message");

      String responsecode = contactObject.optString("responsecode");
      response.statusMessage = responsecode;
      response.resMessage = message;
      response.success = true;
    } else {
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
