/*
 * One search suggestion with its term and type; toContentValues maps it to the suggestion and type
 * columns that SuggestionStore reads back.
 */
package app.search;

import android.content.ContentValues;
import android.provider.BaseColumns;

public class Suggestion implements BaseColumns {

    public String type;

    public String suggestion;

    public Suggestion(String term, String type) {
        suggestion = term;
        this.type = type;
    }

    public Suggestion() {
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("suggestion", suggestion);
        cv.put("type", type);
        return cv;
    }
}
