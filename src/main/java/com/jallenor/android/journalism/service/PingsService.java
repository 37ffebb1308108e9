/*
 * Runs a periodic stock gainers/losers sync through a chain of one-shot alarms. scheduleAlarm arms
 * an exact wake-up alarm that broadcasts to PingsOnAlarmReceiver after the configured number of
 * minutes. onHandleWork sets the next alarm first, then asks the bound service for the sync and
 * records the run time. Turning pings off stops the chain at the next run, and cancelAlarm removes
 * a pending alarm.
 */
package com.jallenor.android.journalism.service;

import app.chat.message2.ServiceHelper;
import app.exception.ServiceException;
import app.newscenter.service.NewsCenterBinder;
import app.sync.SyncAdapter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.jallenor.android.journalism.receiver.PingsOnAlarmReceiver;
import com.jallenor.androidlib.RediffApplication;
import com.jallenor.androidlib.support.updater.WakefulIntentService;

public class PingsService extends WakefulIntentService {
    /**
     * Settings key for the last run time in epoch milliseconds, written when an alarm is scheduled
     * and again after each run.
     */
    protected static final String PINGS_SERVICE_LAST_RUN_TIME = "pings_service_last_run_time";

    public PingsService() {
        super(PingsService.class.getSimpleName());
    }

    public static void cancelAlarm(Context context) {
        ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(createAlarmIntent(context));
    }

    public static PendingIntent createAlarmIntent(Context context) {
        // Request code 0 and an intent naming only the receiver produce a matching PendingIntent
        // on every call, which is what lets cancelAlarm cancel the alarm that scheduleAlarm set.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PingsOnAlarmReceiver.class), 0);
    }

    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context) {
        // With pings off no alarm is set, so the chain ends after the current run.
        if (RediffApplication.appHelper.getBoolean("pings_on", true)) {
            float mins;
            try {
                mins = RediffApplication.appHelper.getFloat("pings_refresh_interval_in_minutes", 15.0F);
            } catch (NumberFormatException e) {
                // An interval that fails to parse falls back to 15 minutes.
                mins = 15.0F;
                Log.e(PingsService.class.getSimpleName(), new StringBuilder().append("Error parsing pings interval time, defaulting to: ").append(mins).toString());
            }
            RediffApplication.appHelper.setLong(PINGS_SERVICE_LAST_RUN_TIME, System.currentTimeMillis());
            AlarmManager mgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            // Minutes to milliseconds: the default 15 gives 15 × 60 × 1000 = 900000.
            long interval = (long) (mins * 60 * 1000);
            Log.d(PingsService.class.getSimpleName(), new StringBuilder().append("next alarm after ").append(interval).append(" sec ").append(mins).toString());

            // Exact one-shot alarm on the boot-relative clock that wakes the device; it does not
            // repeat, so each run must schedule the next one.
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, createAlarmIntent(context));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onHandleWork(Intent intent) {
        Log.v(PingsService.class.getSimpleName(), "Checking updates");
        try {
            // Rescheduling comes first, so the next alarm is already set if the sync call throws.
            scheduleAlarm(this);
            ((NewsCenterBinder) ServiceHelper.getService()).openSession(SyncAdapter.SyncType.STOCK_GAINERS_LOSERS.ordinal(), null, true);
        } catch (RemoteException | ServiceException e) {
            e.printStackTrace();
        }
        RediffApplication.appHelper.setLong(PINGS_SERVICE_LAST_RUN_TIME, System.currentTimeMillis());

    }

}
