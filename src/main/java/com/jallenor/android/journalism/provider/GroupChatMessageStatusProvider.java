/*
 * Ties an AbstractContentProvider subclass to "groupchatmessagestatus", publishing its authority,
 * content URI and URI matcher as static constants built at class load.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class GroupChatMessageStatusProvider  extends AbstractContentProvider{

		public GroupChatMessageStatusProvider() {
			// uriMatcher14 is already filled here, because static initializers run before any
			// instance is constructed.
			super("groupchatmessagestatus", uriMatcher14, "groupchatmessagestatus");
			
		}
		public static final String authority = JournalUtils.joinDotted(
				RediffApplication.packageName, "", "groupchatmessagestatus");
		
		public static final Uri contentUri = AppUtils.buildUri(
				AppUtils.newBuilderWith("content://"), authority, "/",
				"groupchatmessagestatus");
		
		public static final UriMatcher uriMatcher14 = new UriMatcher(UriMatcher.NO_MATCH);
		static {
			// Code 10 matches the whole table; code 20 matches a numeric row id, such as
			// groupchatmessagestatus/3.
			uriMatcher14.addURI(authority, "groupchatmessagestatus", 10);
			uriMatcher14.addURI(authority, "groupchatmessagestatus/#", 20);
		}


}
