/*
 * Ties an AbstractContentProvider subclass to "jitsicalllist", exposing its authority, content URI
 * and URI matcher as static fields.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class JitsiCallProvider extends AbstractContentProvider {
	public JitsiCallProvider() {
		// Static initialization at class load fills uriMatcher17 before this constructor runs.
		super("jitsicalllist", uriMatcher17, "jitsicalllist");

	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "jitsicalllist");

	public static final Uri CONTENT_URI = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"jitsicalllist");

	public static final UriMatcher uriMatcher17 = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Code 10 is for the whole list and code 20 for jitsicalllist/<digits>; anything else
		// gives NO_MATCH.
		uriMatcher17.addURI(authority, "jitsicalllist", 10);
		uriMatcher17.addURI(authority, "jitsicalllist/#", 20);
	}

}
