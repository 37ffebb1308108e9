/*
 * Creates and migrates the SQLite schema from SQL script files kept in the app's assets under
 * sql/. On a new database onCreate runs create.sql. On a version change onUpgrade lists the sql
 * folder, sorts the names by the number in upgrade-<n>.sql and runs each script whose number lies
 * above the old version and at or below the new one. Both turn a failed asset read into a
 * RuntimeException.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public Context context;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Executes all SQL statements of the given asset file under {@code sql/}, {@code filename}.
     * @throws IOException throws if sql file cannot be read.
     */
    public void executeScript(String filename, SQLiteDatabase db) throws IOException {
        String path = AppUtils.concatPair("sql/", filename);
        InputStream is = context.getAssets().open(path);
        List<String> statements;
        // Every statement is parsed before any runs, so a read failure executes nothing, and the
        // finally block closes the stream even when splitting throws.
        try {
            statements = JournalUtils.splitSqlStatements(is);
        } finally {
            is.close();
        }
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            executeScript("create.sql", db);
        } catch (IOException e) {
            // onCreate cannot throw checked exceptions, so a missing or unreadable create.sql
            // fails database creation with an unchecked one.
            throw new RuntimeException("Database creation failed", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
        try {
            String[] list = this.context.getAssets().list("sql");
            // Scripts run in numeric version order: upgrade-9.sql runs before upgrade-10.sql.
            Arrays.sort(list, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int va = scriptVersion(a);
                    int vb = scriptVersion(b);
                    // Files that do not start with upgrade- sort as -1, ahead of every script:
                    // [upgrade-10.sql, create.sql, upgrade-9.sql] becomes [create.sql,
                    // upgrade-9.sql, upgrade-10.sql], where plain string order would put 10 before
                    // 9.
                    return va < vb ? -1 : (va == vb ? 0 : 1);
                }
            });
            for (String x : list) {
                if (x.startsWith("upgrade-")) {
                    // File names look like "upgrade-<version>.sql".
                    int version = Integer.parseInt(x.substring("upgrade-".length(), x.length() - ".sql".length()));
                    // From version 8 to 10 this runs upgrade-9 and upgrade-10 but not upgrade-8. A
                    // name that starts with upgrade- but has no integer between the prefix and the
                    // last four characters throws NumberFormatException.
                    if (version > old_version && version <= new_version) {
                        executeScript(x, db);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Database upgrade failed", e);
        }
    }

    private static int scriptVersion(String x) {
        if (!x.startsWith("upgrade-")) {
            return -1;
        }
        return Integer.parseInt(x.substring("upgrade-".length(), x.length() - ".sql".length()));
    }
}
