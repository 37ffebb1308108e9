/*
 * Reads search suggestions from the shared database: querySuggestions returns distinct rows whose
 * suggestion starts with a term, ordered by _ID, and fromCursor turns one cursor row into a
 * Suggestion.
 */
package app.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.DatabaseManager;

public class SuggestionStore {
    public SQLiteDatabase database;

    public static Suggestion fromCursor(Cursor c, boolean advanceCursorPosition) {
        Suggestion s = new Suggestion();
        // Pass true only when the caller has not already positioned the cursor; either way it
        // reads whatever row the cursor is on afterwards.
        if (advanceCursorPosition) {
            c.moveToNext();
        }
        s.type = c.getString(c.getColumnIndex("type"));
        s.suggestion = c.getString(c.getColumnIndex("suggestion"));
        return s;
    }

    public Cursor querySuggestions(String term) {
        if (database == null) {
            // Fetched lazily on the first query and reused afterwards.
            database = DatabaseManager.getInstance().database;
        }
        // The term is bound as an argument so quotes in it cannot break the query
        Cursor cursor = database.query(true, "suggestions",
                null, "suggestion LIKE ?", new String[]{term + "%"}, null, null,
                Suggestion._ID, null);
        if(term.length()>0 && term.length()<2) {
            Log.e("Suggestions", "Suggestions for " + term);
            while (cursor.moveToNext()) {
                Log.e("Suggestions", cursor.getString(cursor.getColumnIndex("suggestion")));
            }
        }
        return cursor;
    }
}
