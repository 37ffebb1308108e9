/*
 * Fills a caller-supplied response object from a reply and returns that same object. parseObject
 * reads responseCode (defaulting to -1) and message, and writes fields only when the object is a
 * ServerResponse. For 200 with an rjournalist object that holds a conv object, success is true,
 * errorString takes conv.msg and resMessage takes conv.messageids. The parsed pieces also stay in
 * public fields for callers to read after the call.
 */
package app.journalism.parser;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonObject;

/** Fills the given response object from a server reply */
public class GenericResponseParser<T extends ResponseType> extends SettingsParser<T> {

	public T result;
	public JsonObject conversationObject;
	public JsonObject rjournalistObject;
	public String message;
	public int responseCode;
	public String messageIds;

	/**
	 * Initializes the parser with the response object to fill
	 * 
	 * @param result the response object that parsing fills in
	 */
	public GenericResponseParser(ResponseType result) {

		// Unchecked cast: a mismatch between the argument and T shows up only where a caller uses
		// result as T.
		this.result = (T) result;
	}

	/** {@inheritDoc} */
	@Override
	public T parseObject(JsonObject object) {
		// responseCode=200, the details are inside rjournalist

		responseCode = object.optInt("responseCode", -1);
		message = object.optString("message");

		object.optString("total");

		ServerResponse serverResponse = null;
		// Any other ResponseType implementation is returned untouched; only this parser's public
		// fields change.
		if (result instanceof ServerResponse) {

			serverResponse = (ServerResponse) result;
		}

		switch (responseCode) {

		case 200:

			rjournalistObject = object.optJsonObject("rjournalist");

			if (result instanceof ServerResponse) {

				serverResponse.errorCode = 200;

				// When rjournalist is absent, the response gets errorCode 200 and success keeps
				// whatever value it already had.
				if (rjournalistObject != null) {

					serverResponse.success = true;
					conversationObject = rjournalistObject
							.optJsonObject("conv");

					// With no conv object, success is reset to false and errorString falls back to
					// the top-level message.
					if (conversationObject != null) {

						message = conversationObject
								.optString("msg");
						serverResponse.errorString = message;

						conversationObject
								.optString("status");
						
						messageIds = conversationObject
								.optString("messageids");
						
						serverResponse.resMessage = messageIds;

					} else {

						serverResponse.errorCode = 200;
						serverResponse.success = false;

						serverResponse.errorString = message;
					}
				}
			}
			break;
		case 500:

			// For 500, 307 and -1, errorCode is also set to 200, so only success distinguishes
			// failure here. A code not listed leaves the response unchanged.
			if (serverResponse != null) {

				serverResponse.errorCode = 200;

				serverResponse.success = false;

				serverResponse.errorString = message;
			}
			break;
		case 307:
			if (serverResponse != null) {

				serverResponse.errorCode = 200;

				serverResponse.success = false;

				serverResponse.errorString = message;
			}

			break;
		case -1:

			if (serverResponse != null) {

				serverResponse.errorCode = 200;

				serverResponse.success = false;

				serverResponse.errorString = message;
			}

		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public T parseArray(JsonArray array) {
		// Arrays are not parsed; the response object is returned as given.
		return result;
	}

}
