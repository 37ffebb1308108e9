/*
 * Acquires the shared WakefulIntentService lock before starting PingsService, so the device stays
 * awake for it. This receiver never releases that lock.
 */
package com.jallenor.android.journalism.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallenor.android.journalism.service.PingsService;
import com.jallenor.androidlib.support.updater.WakefulIntentService;

public class PingsOnAlarmReceiver extends BroadcastReceiver {

    public PingsOnAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.getLock(context).acquire();
        context.startService(new Intent(context, PingsService.class));
    }
}
