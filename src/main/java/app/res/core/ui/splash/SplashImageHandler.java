/*
 * Holds the splash settings as public fields filled by the host. runPreloads turns each preload
 * file name into a table name and skips tables that already hold rows. For the rest it reads the
 * asset's statements through JournalUtils.splitSqlStatements and runs them in a transaction on the
 * shared database.
 */
package app.res.core.ui.splash;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.DatabaseManager;
import app.journalism.util.JournalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the splash screen shows and where it goes next. splashType 0 shows an image: the layout
 * "position" is inflated and the image view "imageId" in it gets the drawable "defaultImageId",
 * or the server's splash image once it is known. splashType 1 shows the layout "position" as it
 * is. preloadFiles names asset SQL files that fill the table each one is named after
 * ("locations.sql" fills "locations") while the splash is up.
 */
public class SplashImageHandler {

    public static final String TAG = SplashImageHandler.class.getSimpleName();

    public int splashType;
    public int position;
    public int imageId;
    public int defaultImageId;
    public Class<?> targetActivity;
    public ArrayList<String> preloadFiles;

    /**
     * Runs each preload file into its table, only while that table is still empty, so a later
     * start keeps the rows a server sync has written since. Each file runs in one transaction.
     * Blocks on database work; call it off the main thread.
     */
    public void runPreloads(Context context) {
        if (preloadFiles == null) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        for (String file : preloadFiles) {
            // Only a trailing ".sql" is cut: "locations.sql" gives "locations", while a name
            // without that suffix is used whole as the table name.
            String table = file.endsWith(".sql") ? file.substring(0, file.length() - ".sql".length()) : file;
            // The test is on rows, so a file whose statements insert nothing leaves the table
            // empty and is run again on the next start.
            if (DatabaseUtils.queryNumEntries(db, table) > 0) {
                continue;
            }
            try {
                List<String> statements;
                InputStream in = context.getAssets().open(file);
                try {
                    statements = JournalUtils.splitSqlStatements(in);
                } finally {
                    // The asset stream is closed as soon as the statements are read, before any
                    // database work begins.
                    in.close();
                }
                db.beginTransaction();
                try {
                    for (String statement : statements) {
                        db.execSQL(statement);
                    }
                    // Reached only if every statement ran. Otherwise endTransaction rolls back, so
                    // one file never leaves its table half filled.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // The number logged is a count of statements, which equals rows only when each
                // statement inserts one row.
                Log.d(TAG, "preloaded " + statements.size() + " rows of " + table + " from " + file);
            } catch (IOException e) {
                // Only I/O failures land here and the loop moves on to the next file. An SQL error
                // from execSQL is not caught, so it leaves runPreloads.
                Log.e(TAG, "preload of " + file + " failed", e);
            }
        }
    }
}
