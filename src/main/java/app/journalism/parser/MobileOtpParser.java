package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.a_2;
import j.b.b_2;
import j.b.c_2;

public class MobileOtpParser  extends SettingsParser<ResponseType> {

  @Override
  public ResponseType parseObject(c_2 responseObject) throws b_2 {
    ServerResponse response = new ServerResponse();

    c_2 contactObject = responseObject.o("@attributes");
    // A missing responsecode is the only explicit failure, with error code 1.
    if (!contactObject.a_5.containsKey("responsecode")) {
      response.success = false;
      response.errorString = "Mobile OTP error.";
      response.errorCode = 1;
      return response;
    } else if (contactObject.a("responsecode").toString().equalsIgnoreCase("200")) {
      String message = contactObject.q("message");

      String responsecode = contactObject.q("responsecode");
      response.statusMessage = responsecode;
      response.resMessage = message;
      response.success = true;

    } else if (contactObject.a("responsecode").toString().equalsIgnoreCase("206")) {
      String message = contactObject.q("message");

      String responsecode = contactObject.q("responsecode");
      response.statusMessage = responsecode;
      response.resMessage = message;
      response.success = true;
    }
    // Any other code returns the response as constructed, without message or code copied.
    return response;
  }

  @Override
  public ResponseType parseArray(a_2 jsonArray) {
    return null;
  }
}
