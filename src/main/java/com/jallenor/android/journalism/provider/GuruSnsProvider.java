/*
 * Ties an AbstractContentProvider subclass to "gurusns", publishing its authority, content URI and
 * matcher as static constants.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class GuruSnsProvider extends AbstractContentProvider {
	
	public GuruSnsProvider() {
		// The matcher is filled at class load, before this constructor can run.
		super("gurusns", uriMatcher16, "gurusns");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "gurusns");
	
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"gurusns");
	
	public static final UriMatcher uriMatcher16 = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		
		// Code 10 matches the collection and code 20 a numeric id such as gurusns/8; any other
		// path gives NO_MATCH.
		uriMatcher16.addURI(authority, "gurusns", 10);
		uriMatcher16.addURI(authority, "gurusns/#", 20);
		
	}

}
