/*
 * Runs a daily backup while the user is logged in. scheduleBackup sets an inexact repeating
 * RTC_WAKEUP alarm whose broadcast comes back to onReceive, which starts BackupService through
 * startWakefulService. The alarm intent and onReceive use the same action string, so the two must
 * change together.
 */
package com.jallenor.android.journalism.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jallenor.android.journalism.service.BackupService;
import com.jallenor.androidlib.RediffApplication;

public class BackupAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
        String TAG = "tag_extra";
        String msg = "inside BackupAlarmReceiver:  " + String.valueOf(System.currentTimeMillis());
        Log.d(TAG, msg);

        String action = intent.getAction();

        if(action.equals("com.jallenor.android.journalism.receiver.BackupAlarmReceiver.alarm")) {
                // When no login flag is stored, the default false applies and the alarm tick does
                // nothing, though the alarm keeps repeating.
                if (RediffApplication.appHelper.getBoolean("rediffmp_login_done", false)) {
                    Intent serviceIntent = new Intent(context, BackupService.class);
                    serviceIntent.setAction("com.jallenor.android.journalism.service.backupservice.action");
                    // The wake lock taken here stays held until
                    // WakefulBroadcastReceiver.completeWakefulIntent is called for this intent.
                    startWakefulService(context, serviceIntent);
                }
        }
    }

    /**
     * Sets the daily backup alarm unless it is already set, the way
     * BloggerActivity.startChatRemoval sets the chat media removal alarm.
     */
    public static void scheduleBackup(Context context) {
        Intent alarm = new Intent(context, BackupAlarmReceiver.class);
        alarm.setAction("com.jallenor.android.journalism.receiver.BackupAlarmReceiver.alarm");
        // FLAG_NO_CREATE returns null only when no matching PendingIntent exists, so repeated
        // calls don't stack alarms. The match is on component, action and request code 0. The
        // first tick comes about a day after the first call.
        if (PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
