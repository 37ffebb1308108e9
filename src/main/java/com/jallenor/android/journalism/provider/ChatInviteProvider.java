/*
 * Ties an AbstractContentProvider subclass to the "chatInvite" path and authority, exposing them
 * with the matching URI matcher as static fields.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ChatInviteProvider extends AbstractContentProvider {

	public ChatInviteProvider() {
		// The first argument, "chat_invite", differs from the "chatInvite" string used for the
		// authority, URI path and matcher patterns.
		super("chat_invite", uriMatcher7, "chatInvite");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "chatInvite");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"chatInvite");
	
	
	
	
	public static final UriMatcher uriMatcher7 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher7.addURI(authority, "chatInvite", 10);
		uriMatcher7.addURI(authority, "chatInvite" + "/#", 20);
	}
}
