/*
 * Reads the "rjournalist" object's status from a URL-shortening response into a Banner. Success,
 * in any case, sets success and puts shorturl in linkText. Failure sets error code 600 with a
 * string resource. Any exception, including a missing "rjournalist" object, gives error code 1.
 * Any other status leaves the Banner as constructed.
 */
package app.journalism.parser;

import android.content.Context;
import android.util.Log;

import app.chat.message.Banner;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

import com.jallenor.android.enterprisechat.R;

import j.b.JsonArray;
import j.b.JsonObject;

public class ShortenUrlParser extends SettingsParser<Banner> {

  public Context context;

  public ShortenUrlParser(Context context) {

    this.context = context;
  }

  @Override
  public ResponseType parseObject(JsonObject responseObject) {
    Log.i("ShortenURLParser", new StringBuilder().append("Response: ").append(responseObject.toString()).toString());

    Banner banner = new Banner();

   JsonObject contactObject = responseObject.optJsonObject("rjournalist");

    try {

      String status = contactObject.optString("status");
      // The status match ignores case, so "SUCCESS" and "success" both match.
      if (status.equalsIgnoreCase("Success")) {
        banner.success = true;
        banner.linkText = contactObject.optString("shorturl");
        contactObject.optString("message");

        contactObject.optString("status");
      } else if (status.equalsIgnoreCase("Failure")) {
        banner.success = false;
        banner.errorCode = 600;
        // context must be non-null here; otherwise the exception path below replaces this result
        // with error code 1.
        banner.errorString = context.getResources().getString(R.string.status_failure_string);
      }
    } catch (Exception e) {
      e.printStackTrace();
      banner.success = false;
      banner.errorString = "Unexpected Error, please try again later";
      banner.errorCode = 1;
    }
    return banner;
  }

  @Override
  public ResponseType parseArray(JsonArray jsonArray) {
    return null;
  }

}
