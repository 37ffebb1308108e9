/*
 * Binds the "topics" path to AbstractContentProvider by giving it an authority, a base content URI
 * and the matcher rules below.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class TopicProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "topics");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), TopicProvider.AUTHORITY, "/", "topics");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Code 10 covers the whole "topics" path and code 20 covers a numeric id such as
        // "topics/11"; any other URI returns -1.
        URI_MATCHER.addURI(AUTHORITY, "topics", 10);
        URI_MATCHER.addURI(AUTHORITY, "topics/#", 20);
    }

    public TopicProvider()
    {
        super("topics", URI_MATCHER, "topics");
    }
}
