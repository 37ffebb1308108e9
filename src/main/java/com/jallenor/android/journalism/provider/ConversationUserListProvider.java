/*
 * Ties an AbstractContentProvider subclass to "listusersofconversation" and publishes its
 * authority, content URI and URI matcher as static constants.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ConversationUserListProvider extends AbstractContentProvider {
	

	public ConversationUserListProvider() {
		// The matcher passed in is filled before any instance exists, since static initializers
		// run at class load.
		super("listusersofconversation", uriMatcher12, "listusersofconversation");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "listusersofconversation");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"listusersofconversation");
	
	public static final UriMatcher uriMatcher12 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 matches the whole table; code 20 matches listusersofconversation/<digits>;
		// anything else returns NO_MATCH.
		uriMatcher12.addURI(authority, "listusersofconversation", 10);
		uriMatcher12.addURI(authority, "listusersofconversation/#", 20);
	}
	

}
