/*
 * Runs queued IntentService work while a process-wide partial wake lock is held. A caller gets the
 * lock from getLock and acquires it before starting the service. onHandleIntent then runs the
 * subclass's onHandleWork and releases the lock once, whether the work returned or threw.
 */
package com.jallenor.androidlib.support.updater;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService whose work runs under a partial wake lock shared by the whole process. Whoever
 * starts the service takes the lock first with getLock(context).acquire() (as an alarm receiver
 * does, so the device stays awake until the service runs); the service releases it once
 * onHandleWork has returned.
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_NAME = "com.jallenor.androidlib:WakefulIntentService";
    private static PowerManager.WakeLock lockStatic;

    public WakefulIntentService(String name) {
        super(name);
    }

    /**
     * Synchronized so concurrent callers create a single lock. It is built from the application
     * context, so it does not hold on to the caller's context.
     */
    public static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // Reference counted, so each acquire needs its own release, and several pending
            // intents keep the device awake until the last one is handled.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            onHandleWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // Releasing a counted lock that is not held throws. The check keeps a service started
            // without a prior acquire from failing here.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
