/*
 * Ties an AbstractContentProvider subclass to "contactmap" and keeps a static table that turns
 * numeric status codes into display labels.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

import java.util.HashMap;

public class ContactsMapProvider extends AbstractContentProvider {
	
	public ContactsMapProvider() {
		super("contactmap", uriMatcher9, "contactmap");
		
	}

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "contactmap");

	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"contactmap");
	
	public static final UriMatcher uriMatcher9 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 matches the collection, code 20 a numeric row id.
		uriMatcher9.addURI(authority, "contactmap", 10);
		uriMatcher9.addURI(authority, "contactmap/#", 20);
	}
	
	/**
	 * Filled by the static block below. Codes 3 and 4 share "Call", and get on any code outside 1
	 * to 5 returns null.
	 */
	public static HashMap<Integer,String> statusLabels = new HashMap<Integer, String>() ;
	static
    {
		statusLabels.put(1, "Invite");
		statusLabels.put(2, "Re-Invite");
		statusLabels.put(3, "Call");
		statusLabels.put(4, "Call");
		statusLabels.put(5, "Blocked");
    }
}
