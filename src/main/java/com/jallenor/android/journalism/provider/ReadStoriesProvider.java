/*
 * Hands AbstractContentProvider the authority, base URI and matcher rules for the "readstories"
 * path; all other behaviour is inherited.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ReadStoriesProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "readstories");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), ReadStoriesProvider.AUTHORITY, "/", "readstories");
    /**
     * Unmatched URIs return -1 from match(), the root code given here.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // "readstories" maps to 10 and "readstories/12" maps to 20, because "#" accepts only
        // digits; these rules are added once, when the class loads.
        URI_MATCHER.addURI(AUTHORITY, "readstories", 10);
        URI_MATCHER.addURI(AUTHORITY, "readstories/#", 20);
    }

    public ReadStoriesProvider()
    {
        super("readstories", URI_MATCHER, "readstories");
    }
}
