/*
 * Gives AbstractContentProvider the authority, base URI and matcher rules for the "moneysns" path
 * and adds no behaviour of its own.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class MoneySnsProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "moneysns");
    /**
     * Scheme, authority, "/" and path are joined, so the path here must match the one registered
     * with the matcher below.
     */
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), MoneySnsProvider.AUTHORITY, "/", "moneysns");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Code 10 matches the bare path; "#" in the next rule matches only a numeric segment, as
        // in "moneysns/15".
        URI_MATCHER.addURI(AUTHORITY, "moneysns", 10);
        URI_MATCHER.addURI(AUTHORITY, "moneysns/#", 20);
    }

    public MoneySnsProvider()
    {
        super("moneysns", URI_MATCHER, "moneysns");
    }
}
