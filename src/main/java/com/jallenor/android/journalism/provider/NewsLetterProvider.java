/*
 * Supplies the authority, content URI and URI rules for the "newsletter" path, and leaves all
 * provider work to AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class NewsLetterProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "newsletter");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), NewsLetterProvider.AUTHORITY, "/", "newsletter");
    /**
     * -1 is the code match() returns for any URI that no rule below covers.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Whole-path URIs get code 10, and a numeric id as in "newsletter/42" gets 20;
        // "newsletter/latest" has no numeric segment and matches nothing.
        URI_MATCHER.addURI(AUTHORITY, "newsletter", 10);
        URI_MATCHER.addURI(AUTHORITY, "newsletter/#", 20);
    }

    public NewsLetterProvider()
    {
        super("newsletter", URI_MATCHER, "newsletter");
    }
}
