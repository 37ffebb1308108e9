/*
 * Parses the reply to a read or delivery acknowledgement under "conv" into a ServerResponse, after
 * writing the raw reply to both logs. Status "success" in any case returns msg in resMessage, and
 * other statuses return error_msg or a fixed text. Any exception is logged through the context and
 * reported as failure.
 */
package app.journalism.parser;

import android.content.Context;

import app.chat.message2.ChatUtils;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;
import app.helpers.AppUtils;
import j.b.JsonArray;
import j.b.JsonObject;

public class ReadDeliveryParser extends SettingsParser<ResponseType> {

	public Context context;

	public ReadDeliveryParser(Context context2) {
		this.context = context2;
	}

	@Override
	public ResponseType parseObject(JsonObject resObj) {

		ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, "a.k.a.a.m.n", resObj + "");
		
		ChatUtils.writeLog(context, "a.k.a.a.m.n","Parsing read/del - "+resObj);

		ServerResponse response = new ServerResponse();

		try {
			JsonObject converstioinObj = resObj.getJsonObject("conv");
			// If no object is returned here, the response goes back with no field set.
			if (converstioinObj != null) {

				// A missing "status" or "msg" throws and is handled by the catch below.
				response.statusMessage = converstioinObj.get("status").toString();

				if ("success".equalsIgnoreCase(response.statusMessage)) {
					response.success = true;
					response.resMessage = converstioinObj.get("msg").toString();
				} else {
					response.success = false;
					// Falls back to a fixed text when the server gives no error_msg.
					if (converstioinObj.map.containsKey("error_msg")){
						response.errorString = converstioinObj.get("error_msg").toString();
					} else{
						response.errorString = "Something went wrong while parsing Delivery json";
					}
				}

			}
		} catch (Exception ex) {
			AppUtils.logErrorToContext(ex, new StringBuilder("Parsing read/del error- "), context, "a.k.a.a.m.n");

			response.errorString = "failure";
			response.success = false;
			response.errorString = "Something went wrong while parsing Delivery json";
		}

		return response;
	}

	@Override
	public ResponseType parseArray(JsonArray array) {
		return null;
	}

}
