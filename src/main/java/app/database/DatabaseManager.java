package app.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds a single database connection opened through {@link DatabaseHelper}.
 */
public class DatabaseManager {
	public static DatabaseManager instance;
	public DatabaseHelper helper;
	public SQLiteDatabase database;
	public String databaseName = "database";

	/**
	 * Lazily creates the shared manager on the first call. Later calls return the same object.
	 */
	public static DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	/**
	 * Opens the database, using the app's version code as the schema version.
	 *
	 * @param context Context used to open the database.
	 * @param writable Opens a writable database if {@code true}, else a readable one.
	 * @param foreignKeys Enables foreign key support on a writable database if {@code true}.
	 * @throws PackageManager.NameNotFoundException if the app's own package info cannot be read.
	 */
	public void open(Context context, boolean writable, boolean foreignKeys) throws PackageManager.NameNotFoundException {
		String theDbName = this.databaseName;
		PackageInfo info;
		info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// The version code is the schema version, so an update with a higher code runs
		// DatabaseHelper.onUpgrade on the next open.
		int versionCode = info.versionCode;
		helper = new DatabaseHelper(context, theDbName, null, versionCode);
		if (writable) {
			database = helper.getWritableDatabase();
			if (foreignKeys) {
				database.execSQL("PRAGMA foreign_keys = ON");
			}
		} else {
			database = helper.getReadableDatabase();
		}
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		SQLiteDatabase db = database;
		if (db != null && db.isOpen()) {
			database.close();
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
