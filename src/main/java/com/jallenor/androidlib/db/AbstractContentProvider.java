/*
 * Implements query, insert, update and delete over one SQLite table, so each subclass only
 * supplies a table name and a UriMatcher. The matcher must return 10 for the whole table and 20
 * for one row whose _id is the last path segment; any other code is rejected. Every method reaches
 * the database through DatabaseManager, fetching the manager again if the field is null.
 * Successful writes notify observers of the URI.
 */
package com.jallenor.androidlib.db;

import app.helpers.AppUtils;
import app.database.DatabaseManager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public abstract class AbstractContentProvider extends ContentProvider {

	public DatabaseManager 	dbHelper;
	public String					baseUri, tableName;
	public UriMatcher			uriMatcher;

	/**
	 * Stores the subclass's table, matcher and base path and takes the manager instance; the
	 * database itself is opened in onCreate.
	 */
	public AbstractContentProvider(String theTableName, UriMatcher theUriMatcher,
			String theBaseUri) {
		tableName			= theTableName;
		uriMatcher			= theUriMatcher;
		baseUri				= theBaseUri;
		dbHelper 				= DatabaseManager.getInstance();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int 								uriType 	= uriMatcher.match(uri);
		int 								rowsDeleted	= 0;
		if(dbHelper == null)
			dbHelper = DatabaseManager.getInstance();
		SQLiteDatabase 		database = dbHelper.database;

		switch (uriType) {
			case 10 : rowsDeleted = database.delete(tableName, selection, selectionArgs); break;
			case 20 :
			     String id = uri.getLastPathSegment();
			     // A single-row delete joins the path id with any caller selection, the same way
			     // update does below; an empty selection deletes by id alone.
			     rowsDeleted = TextUtils.isEmpty(selection) ?
			    		 database.delete(tableName, "_id=" + id, null) :
							 database.delete(tableName, AppUtils.concatQuad("_id=", id, " and ", selection), selectionArgs);
				       break;

			default:
			     throw new IllegalArgumentException(AppUtils.concatUri("Unknown URI: ", uri));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int 									uriType 	= uriMatcher.match(uri);
		if(dbHelper == null)
			dbHelper = DatabaseManager.getInstance();
		SQLiteDatabase 			database = dbHelper.database;
		long 									id 				= 0;
		try {
			switch (uriType) {
				case 10 :
					// CONFLICT_REPLACE makes an insert that collides with an existing unique key
					// replace that row instead of failing.
					id = database.insertWithOnConflict(tableName, null, values,SQLiteDatabase.CONFLICT_REPLACE );
					getContext().getContentResolver().notifyChange(uri, null);
						break;
				default:
						throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			} catch(Exception ex) {
			// Any failure, including the unmatched-URI exception thrown above, is logged here
			// instead of propagating. In that case id stays 0 and the returned URI ends in /0.
			AppUtils.logErrorTag(ex, AppUtils.newBuilderWith("insert: "), "AbstractContentProv");
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		try {
			if(dbHelper == null)
				dbHelper = DatabaseManager.getInstance();
			// Opens the database only when the manager holds none yet. An exception is logged and
			// onCreate still returns true, so later calls use whatever database the manager holds.
			if(dbHelper.database == null)
				dbHelper.open(getContext(), true, true);
		} catch(Exception ex) {
			Log.e("AbsConProv", ex.getLocalizedMessage());
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder)	{
		if(dbHelper == null)
			dbHelper = DatabaseManager.getInstance();
		SQLiteDatabase 	database = dbHelper.database;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);

		switch (uriMatcher.match(uri))	{
			case 10 :	break;
			// appendWhere fixes the row id on the builder, and the query call below ANDs the
			// caller's selection with it.
			case 20 :			queryBuilder.appendWhere(AppUtils.newBuilderWith("_id=").append(uri.getLastPathSegment()).toString());
							break;

			default:
			throw new IllegalArgumentException(AppUtils.concatUri("Unknown URI: ", uri));
		}

		Cursor cursor = queryBuilder.query(database,projection, selection, selectionArgs,	null, null, sortOrder);

		// Registering the URI lets the returned cursor see the notifyChange calls made by the
		// write methods.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int 								uriType 	= uriMatcher.match(uri);
		int 								rowsUpdated = 0;
		if(dbHelper == null)
			dbHelper = DatabaseManager.getInstance();
		SQLiteDatabase 		database = dbHelper.database;

		switch (uriType) {
			case 10 : rowsUpdated 	= database.update(tableName, values, selection, selectionArgs); break;
			case 20 :
								String id = uri.getLastPathSegment();
								// For example, updating .../5 with selection "read=1" runs the
								// clause "_id=5 and read=1" with the caller's arguments, while an
								// empty selection uses only "_id=5" and no arguments.
								rowsUpdated 	= TextUtils.isEmpty(selection) ?
																	database.update(tableName, values,
																		AppUtils.concatPair("_id=", id),
																			null) :
																	database.update(tableName, values, "_id=" + id
																		+ " and "
																		+ selection,
																			selectionArgs);
					break;
			default:
					throw new IllegalArgumentException(AppUtils.concatUri("Unknown URI: ", uri));
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
