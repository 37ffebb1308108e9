/*
 * Serves the Settings table through the base provider, under an authority built from the package
 * name and "setting".
 */
package com.jallenor.androidlib.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class SettingsProvider extends AbstractContentProvider {
  public static final String authority = JournalUtils.joinDotted(RediffApplication.packageName, "", "setting");
	public static final Uri contentUri = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), 
			authority, "/", "setting");
	 public static final UriMatcher uriMatcher;
	 
	 static {
	      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	      uriMatcher.addURI(authority, "setting", 10);
	      // A numeric segment after "setting" selects one row, so .../setting/3 updates or deletes
	      // only the row with _id 3.
	      uriMatcher.addURI(authority, "setting/#", 20);
	 }

	public SettingsProvider() {
		super("Settings", uriMatcher, "setting");
	}
	

}
