/*
 * Provides the authority, base URI and URI matcher for the "sections" path and inherits all
 * provider behaviour from AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class Sections extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "sections");
    /**
     * The path appended after "/" has to stay equal to the path used in the matcher rules.
     */
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), Sections.AUTHORITY, "/", "sections");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // "sections" maps to 10 and "sections/8" to 20; any other path returns -1.
        URI_MATCHER.addURI(AUTHORITY, "sections", 10);
        URI_MATCHER.addURI(AUTHORITY, "sections/#", 20);
    }

    public Sections()
    {
        super("sections", URI_MATCHER, "sections");
    }
}
