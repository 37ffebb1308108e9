/*
 * On the backup action, purges old rows from the app database inside one transaction and copies
 * the database file into a backup folder on external storage. It then replaces that copy with an
 * AES-encrypted version of its bytes. Each step logs and skips its own IO failures, so a failed
 * copy leaves the encryption step to fail and be caught as well. The wake lock taken by
 * WakefulBroadcastReceiver is released for every intent, whatever its action.
 */
package com.jallenor.android.journalism.service;

import app.journalism.util.JournalUtils;
import app.database.DatabaseManager;
import app.chat.message2.CleanupQueries;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * BackupService
 * <p/>
 * Intent Service for backing up of database
 */
public class BackupService extends IntentService {

    public BackupService() {
        super(ContactFetchService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d("tag_extra", "inside Backupservice");
        if (intent.getAction().equals("com.jallenor.android.journalism.service.backupservice.action")) {
            CleanupQueries cleanupQueries = new CleanupQueries(getApplicationContext());

            Log.d("LOG_TAG", "performBackup: Back DB file start");

            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase db = databaseManager.database;

            // The blogger purge and the per-conversation message purges commit together before the
            // file is copied, so the copy holds the purged data.
            db.beginTransaction();

            db.execSQL(cleanupQueries.bloggerPurgeSql);

            Cursor c = db.rawQuery(cleanupQueries.conversationCountSql, null);
            if (c.moveToFirst()) {
                do {
                    String conv_id = c.getString(0);
                    // Each conversation id from conversationCountSql replaces the placeholder in
                    // messagePurgeSql, giving one purge statement per conversation.
                    db.execSQL(cleanupQueries.messagePurgeSql.replace(cleanupQueries.convIdPlaceholder, conv_id));

                } while (c.moveToNext());
                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();


            File currentDB = cleanupQueries.context.getDatabasePath("database");
            File backupDB = new File(Environment.getExternalStorageDirectory() + "/rediff/rediffedge/backup", "database.db");

            try {
                // The old backup is deleted first, so an empty database file leaves no backup at
                // all rather than an outdated one.
                if (backupDB.exists()) {
                    FileUtils.forceDelete(backupDB);
                }
                if (currentDB.length() > 0) {
                    FileUtils.copyFile(currentDB, backupDB);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }


            File currentKey = new File(Environment.getExternalStorageDirectory() + "/rediff/rediffedge/backup", "database.db");
            OutputStream fos = null;
            try {


                // The plain copy is read whole into memory and encrypted, then deleted, and the
                // ciphertext is written back under the same name.
                byte[] toCreate = FileUtils.readFileToByteArray(currentKey);
                byte[] encryptedData = JournalUtils.encryptAes(JournalUtils.generateAesKey("BACKUP_KEY_PLACEHOLDER"), toCreate);
                FileUtils.forceDelete(currentKey);
                try {
                    fos = FileUtils.openOutputStream(currentKey, false);
                    fos.write(encryptedData);
                    fos.close();
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }


            Log.d("LOG_TAG", "performBackup: Back DB file end");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }
}
