/*
 * Ties an AbstractContentProvider subclass to "locations", publishing its authority, content URI
 * and URI matcher as static constants.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class LocProvider extends AbstractContentProvider {

	/**
	 * Declared before the matcher, so it is already set when the static block registers patterns.
	 */
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "locations");

	public LocProvider() {
        super("locations", uriMatcher18, "locations");
    }
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"locations");
	
	public static final UriMatcher uriMatcher18 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 matches the table; code 20 matches locations/<digits>.
		uriMatcher18.addURI(authority, "locations", 10);
		uriMatcher18.addURI(authority, "locations/#", 20);
	}
}
