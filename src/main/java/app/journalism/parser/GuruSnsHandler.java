/*
 * Stores the people listed under rjournalist.sns in the gurusns table as a person id and a display
 * name, then notifies observers of GuruSnsProvider. All inserts run in one SQLite transaction on
 * the shared DatabaseManager database. A failure part way through therefore rolls back the whole
 * list, and the error kind is reported through errorCode.
 */
package app.journalism.parser;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jallenor.android.journalism.provider.GuruSnsProvider;

import app.database.DatabaseManager;
import app.response.ResponseType;
import app.response.ServerResponse;
import app.settings.parse.SettingsParser;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public class GuruSnsHandler extends SettingsParser<ServerResponse> {

    public Context context;

    public GuruSnsHandler(Context context) {
        super();
        this.context = context;
    }

    @Override
    public ResponseType parseObject(JsonObject o) throws JsonException {
        Log.d("gurusns", o + "");

        // Writes go straight to the shared database, not through the content provider, which is
        // why notifyChange is called by hand below.
        SQLiteDatabase dbHandler = DatabaseManager.getInstance().database;

        ServerResponse response = new ServerResponse();
        response.success = false;

        // A missing rjournalist or sns key leaves success false with no database work. A
        // getJsonArray failure, which happens before the try, throws JsonException to the caller.
        if (o.map.containsKey("rjournalist")) {
            JsonObject jo = o.optJsonObject("rjournalist");
            if (jo == null)
                return response;

            if (jo.map.containsKey("sns")) {
                JsonArray array = jo.getJsonArray("sns");
                try {
                    dbHandler.beginTransaction();

                    // INSERT OR REPLACE replaces a row that conflicts on a unique or primary key
                    // instead of failing. The statement is compiled once and rebound for each row.
                    String sql = "INSERT OR REPLACE INTO gurusns (personid, name) VALUES (?,?)";
                    SQLiteStatement statement = dbHandler.compileStatement(sql);
                    for (int i = 0; i < array.length(); i++) {
                        // The name joins the non-empty parts with spaces. FIRSTNAME "A",
                        // MIDDLENAME "" and LASTNAME "B" give "A B", while an empty FIRSTNAME with
                        // MIDDLENAME "M" gives " M" with a leading space.
                        String personName = "";
                        JsonObject snsObject = array.getJsonObject(i);

                        if (!snsObject.get("FIRSTNAME").toString()
                                      .equals("")) personName = snsObject.get("FIRSTNAME")
                                                                         .toString();

                        if (!snsObject.get("MIDDLENAME").toString()
                                      .equals("")) personName += " " + snsObject.get("MIDDLENAME")
                                                                                .toString();
                        if (!snsObject.get("LASTNAME").toString()
                                      .equals("")) personName += " " + snsObject.get("LASTNAME")
                                                                                .toString();


                        statement.bindString(1, snsObject.get("PERSONID").toString());
                        statement.bindString(2, personName);
                        statement.executeInsert();
                    }
                    // Marked successful only after every row has been inserted.
                    dbHandler.setTransactionSuccessful();
                    response.success = true;
                } catch (SQLException e) {
                    e.printStackTrace();
                    response.errorCode = 1;
                } catch (JsonException e) {
                    e.printStackTrace();
                    response.errorCode = 3;
                } finally {
                    // endTransaction always runs, committing or rolling back, and observers are
                    // notified even when nothing was committed.
                    dbHandler.endTransaction();
                    context.getContentResolver().notifyChange(GuruSnsProvider.contentUri, null);
                }
            }
        }
        return response;
    }

    @Override
    public ResponseType parseArray(JsonArray o) {
        // Array replies give a fresh ServerResponse without touching the database.
        return new ServerResponse();
    }
}
