package com.jallenor.android.journalism.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jallenor.androidlib.RediffApplication;

public class BackupAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {
        String TAG = "tag_extra";
        String msg = "inside BackupAlarmReceiver:  " + String.valueOf(System.currentTimeMillis());
        Log.d(TAG, msg);

        String action = intent.getAction();

        // Only the backup alarm action is handled and any other action is ignored. The intent must
        // carry an action, because a null action throws here.
        if(action.equals("com.jallenor.android.journalism.receiver.BackupAlarmReceiver.alarm")) {
                RediffApplication.appHelper.getBoolean("rediffmp_login_done", false);
        }
    }
}
