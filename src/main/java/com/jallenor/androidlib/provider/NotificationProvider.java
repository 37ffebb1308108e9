/*
 * Serves the notification table through the base provider. The authority is built from the package
 * name and "notification", with a matcher for the table path and for numeric row paths.
 */
package com.jallenor.androidlib.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class NotificationProvider extends AbstractContentProvider {
	public static final String authority = JournalUtils.joinDotted(RediffApplication.packageName, "", "notification");
	 public static final UriMatcher uriMatcher;
	 
	 static {
	      Uri.parse(AppUtils.newBuilderWith("content://")
	      		.append(authority).append("/").append("notification").toString());
	      // Code 10 covers .../notification and code 20 covers .../notification/12, which the base
	      // class reads as the row with _id 12.
	      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	      uriMatcher.addURI(authority, "notification", 10);
	      uriMatcher.addURI(authority, "notification/#", 20);
	 }

	public NotificationProvider() {
		super("notification", uriMatcher, "notification");
	}
}
