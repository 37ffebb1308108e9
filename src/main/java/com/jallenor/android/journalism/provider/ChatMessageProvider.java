/*
 * Ties an AbstractContentProvider subclass to "conversationmessages" and also fixes a media
 * directory under external storage, all as static fields set at class load.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.Environment;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

import java.io.File;

public class ChatMessageProvider extends AbstractContentProvider {
	
	/**
	 * Built once from the external storage root plus "/rediff/rediffedge"; constructing a File
	 * does not create the directory on disk.
	 */
	public static final File mediaDir = new File( Environment.getExternalStorageDirectory()+ "/rediff/rediffedge"); 

	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "conversationmessages");

	public ChatMessageProvider() {
        super("conversationmessages", uriMatcher8, "conversationmessages");
    }
	public static final Uri contentUri = AppUtils.buildUri(
			AppUtils.newBuilderWith("content://"), authority, "/",
			"conversationmessages");
	
	public static final UriMatcher uriMatcher8 = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Code 10 matches the message collection; code 20 matches a numeric message id.
		uriMatcher8.addURI(authority, "conversationmessages", 10);
		uriMatcher8.addURI(authority, "conversationmessages/#", 20);
	}
}
