/*
 * Deletes locally stored chat attachments whose messages were last seen longer ago than a
 * configured number of minutes, and marks those rows as deleted in ChatMessageProvider. For an
 * intent with the expected action, it queries messages with a non-zero lastSeen whose
 * attachment_deleted is not Y, and compares the current time minus lastSeen with the limit. It
 * sets attachment_deleted to Y only when the file was actually removed. The method ends by handing
 * the intent back to WakefulBroadcastReceiver.completeWakefulIntent.
 */
package com.jallenor.android.journalism.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jallenor.android.journalism.provider.ChatMessageProvider;
import com.jallenor.androidlib.RediffApplication;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class RemoveChatMediaService extends IntentService {

    public RemoveChatMediaService() {
        super(RemoveChatMediaService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        // Intents with any other action do no work here but still reach completeWakefulIntent
        // below.
        if(action.equals("com.jallenor.android.enterprisechat.service.RemoveChatMediaService.action")) {

            String msgIdFromNoti;

            Calendar twentyFourHrBefore = Calendar.getInstance();
            twentyFourHrBefore.add(Calendar.HOUR,-24);
            Date dateTwentyFourHrBefore = twentyFourHrBefore.getTime();
            long twentyFourHrBeforeInMillis = System.currentTimeMillis();

            String lastSeenFromDb;
            String localAttachmentPath;

            // The limit defaults to 5 minutes when unset, which gives 5*60*1000 = 300000 ms. The
            // product is an int, so values above 35791 minutes overflow.
            int minuteToRemoveChatMedia = RediffApplication.appHelper.getInt("minute_of_remove_chat_media",5);
            int millisecondToRemoveChatMedia = minuteToRemoveChatMedia*60*1000;
            Log.d("RemoveChat","inside Service: "+dateTwentyFourHrBefore.getTime()+" | "+twentyFourHrBefore.getTime());

            Cursor cursor = this.getApplicationContext().getContentResolver().query(ChatMessageProvider.contentUri, new String[]{"messageid", "local_attachment_path", "lastSeen"}, "lastSeen!=0 AND attachment_deleted!=?", new String[]{"Y"}, null);
            // moveToFirst is false for an empty result, so the else branch closes the cursor
            // without looping.
            if(cursor!=null && cursor.moveToFirst()) {
                do {
                    msgIdFromNoti = cursor.getString(cursor.getColumnIndex("messageid"));
                    localAttachmentPath = cursor.getString(cursor.getColumnIndex("local_attachment_path"));

                    lastSeenFromDb = cursor.getLong(cursor.getColumnIndex("lastSeen"))+"";
                    // lastSeen is compared with System.currentTimeMillis(), so it is read as epoch
                    // milliseconds. With the 5-minute default, a message seen 400000 ms ago
                    // exceeds 300000 and loses its file, while one seen 200000 ms ago is kept.
                    if(twentyFourHrBeforeInMillis-Long.parseLong(lastSeenFromDb)>millisecondToRemoveChatMedia) {

                        String filePath = localAttachmentPath.replace("file://", "");
                        File file = new File(filePath);
                        boolean deleted = file.delete();
                        int updated = 0;
                        // File.delete returns false for a file that is already missing or cannot
                        // be removed. In that case the row is not marked and stays eligible on the
                        // next run.
                        if (deleted) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("attachment_deleted", "Y");
                            updated = this.getApplicationContext().getContentResolver().update(ChatMessageProvider.contentUri, contentValues, "messageid=?", new String[]{msgIdFromNoti});
                        }
                        String log = "localAttachPath: " + localAttachmentPath + " | " + "del: " + deleted + " | update: " + updated + " | " + file.getAbsolutePath();
                        Log.d("RemoveChat", log);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


}
