/*
 * Exposes the ActionItems table through the base provider logic. Its authority is built from the
 * application's package name and the segment "actionbar".
 */
package com.jallenor.androidlib.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ActionBarProvider extends AbstractContentProvider {
	public static final String authority = JournalUtils.joinDotted(RediffApplication.packageName, "", "actionbar");
	public static final Uri contentUri = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), 
			authority, "/", "actionbar");
	 public static final UriMatcher uriMatcher;
	 
	 static {
	      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	      // These are the codes the base class handles: .../actionbar addresses the whole table,
	      // and .../actionbar/7 addresses the row with _id 7, because # matches only digits.
	      uriMatcher.addURI(authority, "actionbar", 10);
	      uriMatcher.addURI(authority, "actionbar/#", 20);
	 }

	public ActionBarProvider() {
		super("ActionItems", uriMatcher, "actionbar");
	}
	
	
}
