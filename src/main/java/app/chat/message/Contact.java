package app.chat.message;

import android.database.Cursor;

import java.util.HashMap;

/**
 * This class represents the values of individual contact
 */
public class Contact {

    /**
     * Fields start empty, not null, so keys missing from keyDataKeys leave empty strings.
     */
    private static final String EMPTY_STRING = "";

    public String nickname = EMPTY_STRING;
    public String email = EMPTY_STRING;
    public String cellPhone = EMPTY_STRING;
    public String firstName = EMPTY_STRING;
    public String lastName = EMPTY_STRING;
    public String prcId = EMPTY_STRING;
    public String conversationId = EMPTY_STRING;

    /**
     * Constructor which takes cursor, points to the data row, and hashmap of keys to their column indexes
     * @param cursor Cursor
     * @param keyDataKeys HashMap<String,  Integer>
     */
    public Contact(Cursor cursor, HashMap<String,  Integer> keyDataKeys) {

        // Only keys present in the map are read, each mapping to a column index in cursor.
        // keyDataKeys must not be null, and cursor must already sit on the wanted row. A null
        // column value replaces the empty default with null.
        if (keyDataKeys.containsKey("firstname")) {
            this.firstName = cursor.getString(keyDataKeys.get("firstname"));
        }
        if (keyDataKeys.containsKey("lastname")) {
            this.lastName = cursor.getString(keyDataKeys.get("lastname"));
        }
        if (keyDataKeys.containsKey("nickname")) {
            this.nickname = cursor.getString(keyDataKeys.get("nickname"));
        }
        if (keyDataKeys.containsKey("email")) {
            this.email = cursor.getString(keyDataKeys.get("email"));
        }
        if (keyDataKeys.containsKey("cell")) {
            this.cellPhone = cursor.getString(keyDataKeys.get("cell"));
        }
        if (keyDataKeys.containsKey("prcId")) {
            this.prcId = cursor.getString(keyDataKeys.get("prcId"));
        }
        if (keyDataKeys.containsKey("convid")) {
            this.conversationId = cursor.getString(keyDataKeys.get("convid"));
        }
    }

    /**
     * Default constructor
     */
    public Contact() {

    }
}
