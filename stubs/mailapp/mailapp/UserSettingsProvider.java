package mailapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the company mail app's settings provider (authority
 * com.jallenor.entmail.and.user_settings, or com.jallenor.mail.and.user_settings for the consumer
 * mail app), which another program installs on the device. Not the mail app: it only holds the
 * key/value rows the mail app keeps there (columns attribute, value; the mail app's login answer
 * under "loginresponse"), in memory. JournalismApplication.readMailLoginSettings reads them for
 * single sign-on and clearMailLoginResponse deletes them ("attribute=?"); insert puts a row as the
 * mail app does after its own login.
 */
public class UserSettingsProvider extends ContentProvider {

    private final Map<String, String> rows = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"attribute", "value"});
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (selection == null || row.getKey().equals(selectionArgs[0])) {
                cursor.addRow(new Object[] {row.getKey(), row.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(values.getAsString("attribute"), values.getAsString("value"));
        return Uri.withAppendedPath(uri, values.getAsString("attribute"));
    }

    /** Deletes the row named by "attribute=?", or every row without a selection. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> gone = new ArrayList<>();
        for (String attribute : rows.keySet()) {
            if (selection == null || attribute.equals(selectionArgs[0])) {
                gone.add(attribute);
            }
        }
        rows.keySet().removeAll(gone);
        return gone.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int changed = 0;
        for (Map.Entry<String, String> row : rows.entrySet()) {
            if (selection == null || row.getKey().equals(selectionArgs[0])) {
                row.setValue(values.getAsString("value"));
                changed++;
            }
        }
        return changed;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
