/*
 * Binds the "mute" path to AbstractContentProvider by giving it the authority, base content URI
 * and matcher rules.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class MuteProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "mute");
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), MuteProvider.AUTHORITY, "/", "mute");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    /**
     * Runs at class load, after AUTHORITY has its value; "mute" yields 10, "mute/3" yields 20, and
     * anything else yields -1.
     */
    static
    {
        URI_MATCHER.addURI(AUTHORITY, "mute", 10);
        URI_MATCHER.addURI(AUTHORITY, "mute/#", 20);
    }

    public MuteProvider()
    {
        // The matcher is static, so every instance of this provider shares the same rules.
        super("mute", URI_MATCHER, "mute");
    }
}
