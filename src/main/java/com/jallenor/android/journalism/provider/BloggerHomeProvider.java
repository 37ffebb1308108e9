/*
 * Ties an AbstractContentProvider subclass to "bloggers" and adds static helpers over the
 * ContentResolver. upsert keys rows by guid, or by urlToShorten for the ShortURL URI, and either
 * updates a match or inserts a new row. It then has findPosition scan the table for that row's
 * _id. getShortUrl reads a stored short URL back.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class BloggerHomeProvider extends AbstractContentProvider {
	public BloggerHomeProvider() {
		super("bloggers", uriMatcher6, "bloggers");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "bloggers");
	
	
	public static final Uri CONTENT_URI = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"bloggers");
	
	public static final UriMatcher uriMatcher6 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher6.addURI(authority, "bloggers", 10);
		uriMatcher6.addURI(authority, "bloggers/#", 20);
	}

	/**
	 * Returns 0 without querying when guid is null or empty; otherwise returns the position
	 * reported by findPosition.
	 */
	public static int upsert(Context c, Uri uri, String guid,
			ContentValues values) {
		int groupPosition = 0;
		if (guid == null || guid.length() == 0)
			return groupPosition;
		Cursor cursor = null;
		String WHERE = "guid=?";
		// Comparing the whole URI string picks the key column: the ShortURL URI is keyed by
		// urlToShorten, any other URI by guid.
		if (uri.toString().equalsIgnoreCase(ShortURL.CONTENT_URI.toString())) {
			WHERE = "urlToShorten=?";
		}
		cursor = c.getContentResolver().query(uri, null, WHERE,
				new String[] { guid }, null);

		if (cursor != null && (cursor.getCount() >= 1) && cursor.moveToFirst()) {

			c.getContentResolver()
					.update(uri, values, WHERE, new String[] { guid });
			String _id = cursor.getString(cursor
					.getColumnIndexOrThrow("_id"));
			groupPosition = findPosition(c, uri, _id);

		} else {
			// If guid does not exist, insert it

			Uri newRelationshipUri = c.getContentResolver().insert(uri,
					values);
			// parseId reads the trailing number of the URI returned by insert, so a URI ending in
			// bloggers/15 gives 15.
			String _id = String.valueOf(ContentUris
					.parseId(newRelationshipUri));
			groupPosition = findPosition(c, uri, _id);
		}

		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}

		return groupPosition;
	}

	/**
	 * Scans every row of uri in the query's default order and returns the 0-based position of the
	 * first whose _id equals _id ignoring case; for example, ids 7, 9, 12 and _id "12" give 2.
	 * Returns 1 when nothing matches or the query returns null.
	 */
	public static int findPosition(Context c, Uri uri, String _id) {

		int groupPosition = 1;
		Cursor cursor = c.getContentResolver().query(uri, null, null, null,
				null);
		if (null != cursor) {

			while (cursor.moveToNext()) {

				if (cursor.getString(cursor.getColumnIndex("_id"))
						.equalsIgnoreCase(_id)) {
					int position = cursor.getPosition();
					groupPosition = position;
					break;
				}
			}
			cursor.close();
		}
		return groupPosition;

	}

	/**
	 * Returns the shortUrl of the first row whose urlToShorten equals originalURL, or null for
	 * empty input or no match.
	 */
	public static String getShortUrl(Context c, String originalURL) {
		if (originalURL == null || originalURL.length() == 0){
			return null;
		}
		String shortUrl = null;
		Cursor cursor = null;
		String WHERE = "urlToShorten=?";
		cursor = c.getContentResolver().query(ShortURL.CONTENT_URI, null, WHERE,
				new String[] { originalURL }, null);

		if (cursor != null && (cursor.getCount() >= 1)) {
			if (cursor.moveToFirst()) {
				shortUrl = cursor.getString(cursor
						.getColumnIndexOrThrow("shortUrl"));
			}

		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return shortUrl;
	}
	
	

}
