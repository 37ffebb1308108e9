/*
 * When the network is connected and the user is logged in, retries attachment uploads for
 * BlogProvider rows whose error_code is 5. Each row with fewer than three retries gets an
 * UploadAttachmentService start keyed by its unique_key. Every matched row, retried or not, has
 * its sync_state set to -2.
 */
package com.jallenor.android.journalism.receiver;

import app.chat.message2.AppConstants;
import app.journalism.util.JournalUtils;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.jallenor.android.journalism.provider.BlogProvider;
import com.jallenor.android.journalism.service.UploadAttachmentService;
import com.jallenor.androidlib.RediffApplication;

public class NetworkBroadcastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isLoginDone = RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
        if(isLoginDone){

        if (JournalUtils.isNetworkConnected(context)){

            // No sort order is given, so rows are handled in whatever order the provider returns.
            Cursor cursor = context.getContentResolver().query(BlogProvider.contentUri, null, "error_code = ? ",
                    new String[]{String.valueOf(5)}, null);

            ContentValues values;
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    // Rows with retry_count 0 to 2 are resent. A row at 3, for example, skips the
                    // upload but still gets the same sync_state update below.
                    if (cursor.getInt(cursor.getColumnIndex("retry_count")) < 3) {

                        Intent intentAttachService = new Intent(context, UploadAttachmentService.class);
                        intentAttachService.setAction(AppConstants.uploadAttachKey);
                        intentAttachService.putExtra("unique_key", cursor.getString(cursor.getColumnIndex("unique_key")));
                        // The "title" extra is filled from the display_image column.
                        intentAttachService.putExtra("title", cursor.getString(cursor.getColumnIndex("display_image")));
                        context.startService(intentAttachService);

                        // updating sync state to upload(-2)
                        values = new ContentValues();
                        values.put("sync_state", Integer.valueOf(-2));
                        context.getContentResolver().update(BlogProvider.contentUri, values, "unique_key = ? ", new String[]{cursor.getString(cursor.getColumnIndex("unique_key"))});

                    } else {
                        values = new ContentValues();
                        values.put("sync_state", Integer.valueOf(-2));
                        context.getContentResolver().update(BlogProvider.contentUri, values, "unique_key = ? ", new String[]{cursor.getString(cursor.getColumnIndex("unique_key"))});
                    }
                }
                // The cursor is closed only after every row is handled; a null cursor means
                // nothing is done.
                cursor.close();
            }
        }
        }
    }
}
