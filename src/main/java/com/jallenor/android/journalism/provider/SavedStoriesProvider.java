/*
 * Supplies the authority, content URI and URI rules for the "savedstories" path to a provider that
 * otherwise behaves as AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class SavedStoriesProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "savedstories");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), SavedStoriesProvider.AUTHORITY, "/", "savedstories");
    /**
     * Shared by every instance because it is static; unmatched URIs give -1.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Runs after AUTHORITY is initialised; "savedstories" gives 10, "savedstories/5" gives 20,
        // and "savedstories/x" gives -1.
        URI_MATCHER.addURI(AUTHORITY, "savedstories", 10);
        URI_MATCHER.addURI(AUTHORITY, "savedstories/#", 20);
    }

    public SavedStoriesProvider()
    {
        super("savedstories", URI_MATCHER, "savedstories");
    }
}
