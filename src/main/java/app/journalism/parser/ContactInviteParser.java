/*
 * Handles the reply to a contact invite and, on success, marks the matching local contact row as
 * invite state 2 through the contacts-map content provider. parseObject takes responseCode from
 * the top level or from an @attributes object. For 200 it descends into rjournalist and then
 * contacts, failing with code 3 when either level reports a status other than success. A 200 reply
 * with no contacts object stays at failure code 2. parseArray returns null.
 */
package app.journalism.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import com.jallenor.android.journalism.provider.ContactsMapProvider;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class ContactInviteParser extends SettingsParser {
    public final Context context;
    public ServerResponse result;

    public ContactInviteParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject object) throws JsonException {

        result = new ServerResponse();
        if (object.map.containsKey("responseCode")) {
            result.errorCode = Integer.parseInt(object.optString("responseCode"));

        } else {
            // responseCode under @attributes is used only when the top-level key is absent; in
            // both places it must be numeric text.
            if (object.map.containsKey("@attributes")) {
                if (object.getJsonObject("@attributes").map.containsKey("responseCode"))
                    result.errorCode = Integer.parseInt(object.getJsonObject("@attributes").optString("responseCode"));

            }
        }
        switch (result.errorCode) {
            case -1:
                result.success = false;
                result.errorString = object.optString("errorMessage");
                this.result.errorString = object.optString("errorMessage");
                break;
            case 200:

                // Starts at failure code 2; only the contacts branch below moves to code 0 and
                // success.
                result.success = false;
                result.errorCode = 2;
                // object is reassigned as the reply is unwrapped, so later reads use the innermost
                // level reached.
                if (object.map.containsKey("rjournalist"))
                    object = object.getJsonObject("rjournalist");
                if (object.map.containsKey("status") && !(object.get("status").toString()).equalsIgnoreCase("success")) {

                    result.errorString = object.get("errorMessage").toString();
                    result.errorCode = 3;
                    result.success = false;
                } else {
                    if (object.map.containsKey("contacts")) {
                        object = object.getJsonObject("contacts");
                        if (object.map.containsKey("status") && !(object.get("status").toString()).equalsIgnoreCase("success")) {

                            result.errorString = object.get("errorMessage").toString();
                            result.errorCode = 3;
                            result.success = false;
                        } else {
                            // rowid is the server id matched against serverId; every matching
                            // provider row gets invitestate 2.
                            String rowId = object.get("rowid").toString();
                            if (null != rowId) {
                                ContentResolver cr = context.getContentResolver();
                                ContentValues values = new ContentValues();
                                values.put("invitestate", 2);
                                cr.update(ContactsMapProvider.contentUri, values, "serverId=?", new String[]{rowId});

                            }

                            // Success needs a contacts object whose status is absent or equals
                            // success, ignoring case.
                            result.success = true;
                            result.errorCode = 0;


                        }

                    }
                }

                break;

            case 307:
                result.success = false;
                result.errorString = object.optString("errorMessage");

                break;

            case 500:

                result.success = false;

                this.result.errorString = object.optString("errorMessage");
                break;
        }

        return this.result;

    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        return null;
    }
}
