/*
 * Supplies the authority, base content URI and URI rules for the "marketsharesdata" path to a
 * provider whose behaviour comes from AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class MarketSharesProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "marketsharesdata");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), MarketSharesProvider.AUTHORITY, "/", "marketsharesdata");
    /**
     * The root code is -1, so a URI not added below, such as "marketsharesdata/abc", makes match()
     * return -1.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Runs once at class load, after AUTHORITY is set, since static fields initialise in
        // textual order; "marketsharesdata" gives 10 and "marketsharesdata/7" gives 20.
        URI_MATCHER.addURI(AUTHORITY, "marketsharesdata", 10);
        URI_MATCHER.addURI(AUTHORITY, "marketsharesdata/#", 20);
    }

    public MarketSharesProvider()
    {
        super("marketsharesdata", URI_MATCHER, "marketsharesdata");
    }
}
