/*
 * Handles two alarm actions. The first is a repeating contact fetch that starts
 * ContactFetchService through startWakefulService. The second is a chat invite reminder that turns
 * the invite's extras into an ordered "chatBroadcast" inside this app, announcing the chat.
 * scheduleContactFetch sets the repeating alarm with the same action string that onReceive checks,
 * so the two strings must stay identical. Both branches act only when the stored login flag is
 * true.
 */
package com.jallenor.android.journalism.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jallenor.android.journalism.service.ContactFetchService;
import com.jallenor.android.journalism.ui.ChatActivity;
import com.jallenor.androidlib.RediffApplication;

public class ContactAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String TAG = "tag_extra";
        String msg = "insideeeee ContactAlarmReceiver:  " + String.valueOf(System.currentTimeMillis());
        Log.d(TAG, msg);

        String action = intent.getAction();

        /*
         * Fetches latest contacts.
         */
        if(action.equals("com.jallenor.android.hournalism.receiver.ContactAlarmReceiver.alarm")) {
            boolean isLoginDone = RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
            if(isLoginDone){
                Intent serviceIntent = new Intent(context, ContactFetchService.class);
                serviceIntent.setAction("com.jallenor.android.journalism.service.contactFetchService.action");
                // startWakefulService keeps the device awake until completeWakefulIntent is called
                // for this intent.
                startWakefulService(context, serviceIntent);
            }
        } else if (action.equals("com.jallenor.android.Journalism.receiver.ContactAlarmReceiver.chatInvite")) {
            /*
             * Announces a scheduled chat from an earlier chat invite
             */
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This partial wake lock has no timeout. It keeps the CPU awake while the reminder
            // broadcast is built and sent, and it is released after the login check whether or not
            // anything was sent.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MywakelockTag");
            wakeLock.acquire();
            boolean isLoginDone = RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
            if (isLoginDone){

                Intent launchChat = new Intent(context, ChatActivity.class);
                launchChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchChat.putExtras(intent);
                String cid = intent.getStringExtra("cid");
                // cid comes from getStringExtra, but these values come from getExtras(), which
                // assumes the invite intent carries a Bundle.
                String rowid = intent.getExtras().getString("rowid");
                String title = intent.getExtras().getString("title");
                String time = intent.getExtras().getString("time");
                String convName = intent.getExtras().getString("convname");
                int write = intent.getExtras().getInt("write");

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("chatBroadcast");
                broadcastIntent.setPackage(context.getPackageName());
                broadcastIntent.putExtra("cid",cid);
                broadcastIntent.putExtra("rowid",rowid);
                broadcastIntent.putExtra("title",title);
                broadcastIntent.putExtra("time",time);
                broadcastIntent.putExtra("convname",convName);
                broadcastIntent.putExtra("write",write);
                // The type is fixed at 7 for this reminder, and msg is built from the copied title
                // and time. For example, title "Budget" and time "5 PM" give "Live chat Budget
                // will start at 5 PM".
                broadcastIntent.putExtra("type",7);
                broadcastIntent.putExtra("msg","Live chat "+title+" will start at "+time);

                // CONV_TYPE is forwarded only when present, so receivers can tell a missing value
                // from the 0 used as the read default.
                if (intent.hasExtra("CONV_TYPE")){
                    int convType = intent.getIntExtra("CONV_TYPE",0);
                    broadcastIntent.putExtra("CONV_TYPE",convType);
                }

                // setPackage limits delivery to this app. The broadcast is ordered, so in-app
                // receivers get it one after another by priority, and any of them can abort it.
                context.sendOrderedBroadcast(broadcastIntent, null);
            }
                wakeLock.release();

        }
    }


    /**
     * Sets the periodic contact fetch alarm unless it is already set, the way
     * BackupAlarmReceiver.scheduleBackup sets the backup alarm.
     */
    public static void scheduleContactFetch(Context context) {
        Intent alarm = new Intent(context, ContactAlarmReceiver.class);
        alarm.setAction("com.jallenor.android.hournalism.receiver.ContactAlarmReceiver.alarm");
        // Matching ignores extras, so only the component, the action and request code 0 decide
        // whether the alarm already exists. Fetches then run roughly daily, batched by the system.
        if (PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) == null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
