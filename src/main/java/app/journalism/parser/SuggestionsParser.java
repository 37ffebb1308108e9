/*
 * Stores plain-string search suggestions in the suggestions table. parseArray replaces every row
 * with the array's strings. parseObject replaces only rows of type data with the strings under
 * rjournalist.sns. Each write runs in one transaction, and SuggestionProvider.contentUri is
 * notified in finally.
 */
package app.journalism.parser;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jallenor.androidlib.provider.SuggestionProvider;

import app.database.DatabaseManager;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class SuggestionsParser extends SettingsParser<ServerResponse> {

    public Context context;

    public SuggestionsParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {
        SQLiteDatabase db = DatabaseManager.getInstance().database;
        ServerResponse response = new ServerResponse();
        response.success = false;
        try {
            db.beginTransaction();
            // Deletes every row, whatever its type, before inserting, so after a commit the table
            // holds exactly the array's strings.
            db.delete("suggestions", null, null);
            SQLiteStatement sql = db.compileStatement("INSERT INTO suggestions (suggestion, type) VALUES (?,?)");
            for (int i = 0; i < object.length(); i++) {
                // Each element must be a String; another type raises ClassCastException, which is
                // not caught here.
                sql.bindString(1, (String) object.get(i));
                sql.bindString(2, "data");
                sql.executeInsert();
            }
            db.setTransactionSuccessful();
            response.success = true;
        } catch (SQLException e) {
            e.printStackTrace();
            response.errorCode = 1;
        } catch (JsonException e) {
            e.printStackTrace();
            response.errorCode = 3;
        } finally {
            // endTransaction runs on every path; without setTransactionSuccessful it also rolls
            // back the delete.
            db.endTransaction();
            context.getContentResolver().notifyChange(SuggestionProvider.contentUri, null);
        }
        return response;
    }

    @Override
    public ResponseType parseObject(JsonObject response) throws JsonException {
        SQLiteDatabase db = DatabaseManager.getInstance().database;
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.success = false;
        // A reply without rjournalist or sns returns success false and writes nothing.
        if (response.map.containsKey("rjournalist")) {
            JsonObject rjournalistObject = response.optJsonObject("rjournalist");
            if (rjournalistObject != null) {
                if (rjournalistObject.map.containsKey("sns")) {
                    JsonArray jsonArray = rjournalistObject.getJsonArray("sns");
                    try {
                        db.beginTransaction();
                        // Only data rows are cleared, so rows of other types survive. Because
                        // every insert is also tagged data, the table ends up as the sns list plus
                        // any rows that are not data.
                        db.delete("suggestions", "type = 'data' ", null);
                        SQLiteStatement sql = db.compileStatement("INSERT INTO suggestions (suggestion, type) VALUES (?,?)");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            sql.bindString(1, (String) jsonArray.get(i));
                            sql.bindString(2, "data");
                            sql.executeInsert();
                        }
                        db.setTransactionSuccessful();
                        serverResponse.success = true;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        serverResponse.errorCode = 1;
                    } catch (JsonException e) {
                        e.printStackTrace();
                        serverResponse.errorCode = 3;
                    } finally {
                        db.endTransaction();
                        context.getContentResolver().notifyChange(SuggestionProvider.contentUri, null);
                    }
                }
            }
        }

        return serverResponse;
    }


}
