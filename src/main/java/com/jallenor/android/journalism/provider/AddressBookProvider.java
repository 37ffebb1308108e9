/*
 * Ties an AbstractContentProvider subclass to "addressbook" and publishes its authority, content
 * URI and URI matcher as static fields for callers.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class AddressBookProvider extends AbstractContentProvider {

	public AddressBookProvider() {
		super("addressbook", uriMatcher2, "addressbook");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "addressbook");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"addressbook");
	
	public static final UriMatcher uriMatcher2 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 matches the whole collection; 20 matches a numeric row id such as
		// addressbook/42; any other URI gives NO_MATCH.
		uriMatcher2.addURI(authority, "addressbook", 10);
		uriMatcher2.addURI(authority, "addressbook/#", 20);
	}
}
