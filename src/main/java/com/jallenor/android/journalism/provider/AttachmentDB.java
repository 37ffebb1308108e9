/*
 * Ties an AbstractContentProvider subclass to "attachments", building its authority, content URI
 * and URI matcher once, at class load, from the application package name.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class AttachmentDB extends AbstractContentProvider {

	public AttachmentDB() {
		// The matcher passed here is already populated, because the static block runs when the
		// class loads, before any constructor.
		super("attachments", uriMatcher3, "attachments");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "attachments");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"attachments");
	
	public static final UriMatcher uriMatcher3 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher3.addURI(authority, "attachments", 10);
		uriMatcher3.addURI(authority, "attachments/#", 20);
	}
}
