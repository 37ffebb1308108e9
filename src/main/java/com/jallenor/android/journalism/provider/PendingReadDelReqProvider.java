/*
 * Registers the "pendingReadDeliveryRequest" path with AbstractContentProvider, giving it only an
 * authority, a base content URI and two matcher rules.
 */
package com.jallenor.android.journalism.provider;

import app.journalism.util.JournalUtils;
import app.helpers.AppUtils;

import android.content.UriMatcher;
import android.net.Uri;

import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.db.AbstractContentProvider;

public class PendingReadDelReqProvider extends AbstractContentProvider
{

    public static final String AUTHORITY = JournalUtils.buildAuthority(RediffApplication.packageName, "", "pendingReadDeliveryRequest");
    /**
     * Built from the same path string the matcher uses, so URIs derived from it resolve to the
     * codes below.
     */
    public static final Uri CONTENT_URI = AppUtils.buildUri(AppUtils.newBuilderWith("content://"), PendingReadDelReqProvider.AUTHORITY, "/",
            "pendingReadDeliveryRequest");
    public static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static
    {
        // Static fields initialise in textual order, so AUTHORITY is already set here;
        // "pendingReadDeliveryRequest/9" matches 20, and the path alone matches 10.
        URI_MATCHER.addURI(AUTHORITY, "pendingReadDeliveryRequest", 10);
        URI_MATCHER.addURI(AUTHORITY, "pendingReadDeliveryRequest/#", 20);
    }

    public PendingReadDelReqProvider()
    {
        // Passes the path name in the first and third positions, with the shared static matcher
        // between them.
        super("pendingReadDeliveryRequest", URI_MATCHER, "pendingReadDeliveryRequest");
    }
}
