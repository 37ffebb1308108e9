/*
 * Handles a login broadcast. When its loginflag extra equals 1, it has the application ensure mail
 * settings and clears the stored LAST_SYNC_TIME. It then asks AlarmSyncBroadcastReceiver to sync
 * with IS_RE_LOGIN_DONE set to 1.
 */
package com.jallenor.android.journalism.receiver;

import app.chat.message2.ChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallenor.android.journalism.JournalismApplication;
import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.androidlib.RediffApplication;

public class SSOMailLoginReceiver extends BroadcastReceiver {

    public final String tag = SSOMailLoginReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Concatenating a null intent gives "null", so this log runs safely before the null check.
        ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, tag, "Receiver activated - " + intent);
        ChatUtils.writeLog(context, tag, "Receiver activated - " + intent);
        if (
                intent != null){
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, tag, "Receiver activated - " + intent.getIntExtra("loginflag", 0));
            // A missing loginflag reads as 0, so only an explicit 1 triggers the work.
            if(1 == intent.getIntExtra("loginflag", 0)){

                ((JournalismApplication) context.getApplicationContext()).ensureMailSettings();
                ChatUtils.writeLog(context, tag, "Receiver activated - " + intent.getIntExtra("loginflag", 0));
                RediffApplication.appHelper.remove("LAST_SYNC_TIME");
                final Intent intentSync = new Intent(context.getApplicationContext(), AlarmSyncBroadcastReceiver.class);
                intentSync.setAction("syncAction");
                intentSync.putExtra("IS_RE_LOGIN_DONE", 1);
                context.sendBroadcast(intentSync);


            }

        }

    }
}
