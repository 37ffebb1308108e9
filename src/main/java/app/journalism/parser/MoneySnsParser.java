/*
 * Stores search suggestions in the local SQLite database. parseArray replaces the whole
 * suggestions table with name/url pairs tagged data. parseObject deletes money rows through
 * MoneySnsProvider, then writes the rjournalist.sns name/url pairs into moneysns tagged money.
 * Both writes run inside one transaction and notify SuggestionProvider.contentUri in finally,
 * whether or not the transaction committed.
 */
package app.journalism.parser;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jallenor.android.journalism.provider.MoneySnsProvider;
import com.jallenor.androidlib.provider.SuggestionProvider;

import app.database.DatabaseManager;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class MoneySnsParser extends SettingsParser<ServerResponse> {

    public Context context;

    public MoneySnsParser(Context context) {
        this.context = context;
    }

    @Override
    public ResponseType parseArray(JsonArray object) {

        // The shared database comes from the DatabaseManager singleton and is written directly, so
        // the notifyChange in finally is what tells observers the rows changed.
        SQLiteDatabase db = DatabaseManager.getInstance().database;
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.success = false;
        try {
            // The delete and the inserts share one transaction. If an insert fails, endTransaction
            // runs without setTransactionSuccessful and rolls back, so the old rows remain.
            db.beginTransaction();
            db.delete("suggestions", null, null);
            // Compiled once and rebound for each row; each bind replaces the previous row's value
            // at that index.
            SQLiteStatement sql = db.compileStatement("INSERT INTO suggestions (suggestion, url, type) VALUES (?,?,?)");
            for (int i = 0; i < object.length(); i++) {
                // The cast assumes every element is an object. Any other element raises
                // ClassCastException, which neither catch handles, though finally still ends the
                // transaction.
                JsonObject jsonObject = (JsonObject) object.get(i);
                sql.bindString(1, jsonObject.get("name").toString());
                sql.bindString(2, jsonObject.get("url").toString());
                sql.bindString(3, "data");
                sql.executeInsert();
            }
            db.setTransactionSuccessful();
            serverResponse.success = true;
        } catch (SQLException e) {
            e.printStackTrace();
            // errorCode 1 marks a database error and 3 a JSON error; success stays false in both
            // cases.
            serverResponse.errorCode = 1;
        } catch (JsonException e) {
            e.printStackTrace();
            serverResponse.errorCode = 3;
        } finally {
            db.endTransaction();
            context.getContentResolver().notifyChange(SuggestionProvider.contentUri, null);
        }
        return serverResponse;
    }

    @Override
    public ResponseType parseObject(JsonObject response) throws JsonException {

        SQLiteDatabase db = DatabaseManager.getInstance().database;
        // Money rows are cleared through the provider first, outside the transaction below.
        context.getContentResolver().delete(MoneySnsProvider.CONTENT_URI, "type=?", new String[]{"money"});

        // This query has the same selection as the delete and is used only to log how many money
        // rows are left; the cursor is closed straight away.
        Cursor cursor = context.getContentResolver().query(MoneySnsProvider.CONTENT_URI, null, "type=?", new String[]{"money"}, null);
        Log.d("SNS", "No of rows : " + cursor.getCount());
        cursor.close();
        ServerResponse serverResponse = new ServerResponse();
        serverResponse.success = false;
        // Each level is checked before stepping into it. A reply without rjournalist or sns
        // returns success false with errorCode untouched.
        if (response.map.containsKey("rjournalist")) {
            JsonObject rjournalistObject = response.optJsonObject("rjournalist");
            if (rjournalistObject != null) {
                if (rjournalistObject.map.containsKey("sns")) {
                    JsonArray jsonArray = rjournalistObject.getJsonArray("sns");
                    try {
                        db.beginTransaction();
                        // This clears rows of type 'money' from moneysns and leaves "suggestions" alone.
                        db.delete("moneysns", "type = 'money' ", null);
                        // INSERT OR REPLACE overwrites a row that clashes with a unique
                        // constraint, if the table defines one, instead of failing the
                        // transaction.
                        SQLiteStatement sql = db.compileStatement("INSERT OR REPLACE INTO moneysns (suggestion, url, type) VALUES (?,?,?)");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JsonObject jsonObject = (JsonObject) jsonArray.get(i);
                            sql.bindString(1, jsonObject.get("name").toString());
                            sql.bindString(2, jsonObject.get("url").toString());
                            sql.bindString(3, "money");
                            sql.executeInsert();
                        }
                        db.setTransactionSuccessful();
                        // On success the raw sns array is also handed back as resMessage.
                        serverResponse.resMessage = jsonArray.toString();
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
