/*
 * Provides the authority, base URI and URI matcher for the "trending" path and leaves every other
 * provider behaviour to AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class TrendingProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "trending");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), TrendingProvider.AUTHORITY, "/", "trending");
    /**
     * This matcher is static, so all instances share it, and -1 is returned whenever no rule fits.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Static initialisers run in textual order, so AUTHORITY is ready here; "trending" gives
        // 10 and "trending/2" gives 20.
        URI_MATCHER.addURI(AUTHORITY, "trending", 10);
        URI_MATCHER.addURI(AUTHORITY, "trending/#", 20);
    }

    public TrendingProvider()
    {
        super("trending", URI_MATCHER, "trending");
    }
}
