/*
 * Ties an AbstractContentProvider subclass to "conv_attachments", exposing its authority, content
 * URI and matcher as static fields.
 */
package com.jallenor.android.journalism.provider;

import app.helpers.AppUtils;
import app.journalism.util.JournalUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ConvAttachProvider  extends AbstractContentProvider{

	public ConvAttachProvider() {
		super("conv_attachments", uriMatcher10, "conv_attachments");
		
	}
	public static final String authority = JournalUtils.joinDotted(
			RediffApplication.packageName, "", "conv_attachments");

	public static final Uri contentUri =
		Uri.parse(AppUtils.newBuilderWith("content://").append(authority).append("/").append("conv_attachments").toString());

public static final UriMatcher uriMatcher10 = new UriMatcher(UriMatcher.NO_MATCH);
static {
	// Code 20 requires a numeric id after the path.
	uriMatcher10.addURI(authority, "conv_attachments", 10);
	uriMatcher10.addURI(authority, "conv_attachments/#", 20);
}
	
	
}
