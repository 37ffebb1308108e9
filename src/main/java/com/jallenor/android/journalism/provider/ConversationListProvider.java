/*
 * Ties an AbstractContentProvider subclass to "conversationlist", with static authority, content
 * URI and URI matcher derived from the application package name.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ConversationListProvider extends AbstractContentProvider {
	
	
	public ConversationListProvider() {
		// uriMatcher11 is already populated here, because the static block runs at class load,
		// before any instance exists.
		super("conversationlist", uriMatcher11, "conversationlist");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "conversationlist");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"conversationlist");
	
	public static final UriMatcher uriMatcher11 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 is for the list, code 20 for a numeric row id.
		uriMatcher11.addURI(authority, "conversationlist", 10);
		uriMatcher11.addURI(authority, "conversationlist/#", 20);
	}
}
