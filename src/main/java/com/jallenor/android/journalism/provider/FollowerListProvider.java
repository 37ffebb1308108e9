/*
 * Ties an AbstractContentProvider subclass to "follwerslist", exposing its authority, content URI
 * and URI matcher as static fields.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class FollowerListProvider extends  AbstractContentProvider{
	
	public FollowerListProvider() {
		// The matcher is populated before this runs, since the static block executes at class
		// load.
		super("follwerslist", uriMatcher13, "follwerslist");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "follwerslist");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"follwerslist");
	
	public static final UriMatcher uriMatcher13 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 is for the list, code 20 for follwerslist/<digits>.
		uriMatcher13.addURI(authority, "follwerslist", 10);
		uriMatcher13.addURI(authority, "follwerslist/#", 20);
	}

}
