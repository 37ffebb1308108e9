/*
 * Serves the suggestions table through the base provider, under an authority built from the
 * package name and "suggest".
 */
package com.jallenor.androidlib.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class SuggestionProvider extends AbstractContentProvider {
	public static final String authority = JournalUtils.joinDotted(RediffApplication.packageName, "", "suggest");
	public static final Uri contentUri = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), 
			authority, "/", "suggest");
	 public static final UriMatcher uriMatcher;
	 
	 static {
	      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	      uriMatcher.addURI(authority, "suggest", 10);
	      // With code 20, the base query adds "_id=" and the last segment to its WHERE clause, so
	      // .../suggest/4 returns at most the row with _id 4.
	      uriMatcher.addURI(authority, "suggest/#", 20);
	 }

	public SuggestionProvider() {
		super("suggestions", uriMatcher, "suggest");
	}
}
