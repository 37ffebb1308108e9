/*
 * Ties an AbstractContentProvider subclass to "gurumodel", exposing its authority, content URI and
 * URI matcher as static fields.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class GuruProvider extends AbstractContentProvider {
	public GuruProvider() {
		super("gurumodel", uriMatcher15, "gurumodel");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "gurumodel");
	
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"gurumodel");
	
	public static final UriMatcher uriMatcher15 = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		
		// Registered after authority is assigned, since static initializers run in textual order:
		// 10 for the table, 20 for gurumodel/<digits>.
		uriMatcher15.addURI(authority, "gurumodel", 10);
		uriMatcher15.addURI(authority, "gurumodel/#", 20);
		
	}

}
