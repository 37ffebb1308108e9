/*
 * Ties an AbstractContentProvider subclass to "blogpost" and exposes its authority, content URI
 * and matcher as public static constants.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class BlogProvider extends AbstractContentProvider {
	
	public BlogProvider() {
		super("blogpost", uriMatcher5, "blogpost");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "blogpost");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"blogpost");
	
	public static final UriMatcher uriMatcher5 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// A URI ending in blogpost/7 matches code 20 because "#" accepts only digits; one ending
		// in blogpost/abc matches neither pattern.
		uriMatcher5.addURI(authority, "blogpost", 10);
		uriMatcher5.addURI(authority, "blogpost/#", 20);
	}
}
