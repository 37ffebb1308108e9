/*
 * Turns a raw server reply into a ResponseType. An empty string becomes a failed ServerResponse
 * carrying a login error message. Otherwise the first character decides whether the text is built
 * as a JsonArray or a JsonObject, and the supplied SettingsParser's parseArray or parseObject
 * produces the result. JSON syntax errors reach the caller as ServiceException.
 */
package app.ui.dialog;

import app.helpers.AppUtils;
import app.exception.ServiceException;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

import java.util.logging.Logger;

public class LoginResponseParser {

    static {
        Logger.getLogger(LoginResponseParser.class.getCanonicalName());
    }

    public static ResponseType parseResponse(SettingsParser<? extends ResponseType> parser, String jsonString)
            throws ServiceException {
        JsonObject jsonObject = null;
        JsonArray jsonArray = null;

        try {
            // jsonString must not be null: isEmpty on null throws NullPointerException, and the
            // JsonException handler below does not catch it.
            if (jsonString.isEmpty()) {

                ServerResponse response = new ServerResponse();
                response.success = false;
                response.errorCode = 3;
                response.errorString = "Unable to login. Please try again";

                // An empty reply is returned as an unsuccessful ServerResponse instead of being
                // thrown, so callers handle it like any other failed response.
                return response;
            }
            // A leading '[' means a JSON array; anything else is parsed as an object
            if (jsonString.charAt(0) == '[') {
                jsonArray = new JsonArray(jsonString);
            } else {
                jsonObject = new JsonObject(jsonString);
            }
            if (jsonObject != null) {
                return parser.parseObject(jsonObject);
            } else {

                if (jsonArray != null) {
                    return parser.parseArray(jsonArray);
                } else {
                    throw new ServiceException("Error parsing JSON response: Not a JSON object");
                }
            }
        } catch (JsonException e) {
            // Any JsonException thrown inside the try, whether from building the JSON value or
            // from the parser, is rewrapped here with the library message appended to the fixed
            // prefix.
            throw new ServiceException(AppUtils.newBuilderWith("Error parsing JSON response: ").append(e.getMessage()).toString());
        }
    }
}
