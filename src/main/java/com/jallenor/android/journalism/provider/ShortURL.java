/*
 * Gives AbstractContentProvider the authority, base content URI and matcher rules for the
 * "shorturl" path and declares nothing else.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class ShortURL extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "shorturl");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), ShortURL.AUTHORITY, "/", "shorturl");
    /**
     * Any URI that the rules below do not cover returns this -1 root code.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Added once at class load, after AUTHORITY is set: "shorturl" is 10, and "shorturl/"
        // followed by digits, such as "shorturl/30", is 20.
        URI_MATCHER.addURI(AUTHORITY, "shorturl", 10);
        URI_MATCHER.addURI(AUTHORITY, "shorturl/#", 20);
    }

    public ShortURL()
    {
        super("shorturl", URI_MATCHER, "shorturl");
    }
}
