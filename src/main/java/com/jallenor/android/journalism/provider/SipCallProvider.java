/*
 * Registers the "sipcalllist" path with AbstractContentProvider through an authority, a base
 * content URI and a static URI matcher.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class SipCallProvider extends AbstractContentProvider
{

    /**
     * Derived from the app package name and the path, so the value depends on
     * RediffApplication.packageName being set by the time this class loads.
     */
    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "sipcalllist");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), SipCallProvider.AUTHORITY, "/", "sipcalllist");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // "sipcalllist" returns 10 and "sipcalllist/4" returns 20, since "#" stands for a numeric
        // segment; any other path returns -1.
        URI_MATCHER.addURI(AUTHORITY, "sipcalllist", 10);
        URI_MATCHER.addURI(AUTHORITY, "sipcalllist/#", 20);
    }

    public SipCallProvider()
    {
        super("sipcalllist", URI_MATCHER, "sipcalllist");
    }
}
