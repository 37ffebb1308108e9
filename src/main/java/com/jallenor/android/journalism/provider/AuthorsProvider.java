/*
 * Ties an AbstractContentProvider subclass to "authors", exposing the static authority, content
 * URI and URI matcher through which its rows are addressed.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class AuthorsProvider extends AbstractContentProvider {

	public AuthorsProvider() {
		super("authors", uriMatcher4, "authors");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "authors");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"authors");
	
	public static final UriMatcher uriMatcher4 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Static fields initialize in textual order, so authority is set before these patterns
		// register: 10 for the list, 20 for authors/<digits>.
		uriMatcher4.addURI(authority, "authors", 10);
		uriMatcher4.addURI(authority, "authors/#", 20);
	}

}
