/*
 * Supplies the authority, content URI and matcher rules for the "story" path, and all provider
 * work is inherited from AbstractContentProvider.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class StoryProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "story");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), StoryProvider.AUTHORITY, "/", "story");
    /**
     * Unmatched URIs make match() return -1, the root code given here.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Runs after AUTHORITY is set: "story" yields 10, "story/42" yields 20, and "story/abc"
        // yields -1.
        URI_MATCHER.addURI(AUTHORITY, "story", 10);
        URI_MATCHER.addURI(AUTHORITY, "story/#", 20);
    }

    public StoryProvider()
    {
        super("story", URI_MATCHER, "story");
    }
}
