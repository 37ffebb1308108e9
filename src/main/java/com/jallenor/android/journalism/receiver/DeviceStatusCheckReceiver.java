/*
 * On each broadcast, decides whether the device is in use. Only if it is, it asks
 * AlarmSyncBroadcastReceiver to sync and starts ChatMessageSendService to send queued chat
 * messages. A partial wake lock covers the check. The context, power manager and wake lock fields
 * are overwritten on every call, and the finally block clears all of them except context.
 */
package com.jallenor.android.journalism.receiver;

import app.chat.message2.ChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.android.journalism.service.ChatMessageSendService;

public class DeviceStatusCheckReceiver extends BroadcastReceiver {

    public Context context;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    public final String tag = DeviceStatusCheckReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.INFO, tag, "Device status check");
        ChatUtils.writeLog(context, tag, "Device status check");
        this.context = context;
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            try{
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "device idle mode:" + tag);
                // The 30000 ms timeout frees the lock on its own if the finally block never runs.
                // Otherwise the finally block releases it while it is still held.
                wakeLock.acquire(30000);
                boolean isDeviceIdle = false;
                String resultString = "is device Idle ";

                /*  ****For checking Device Idle after 6.0**** */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the device counts as idle in doze mode or when the screen is not
                    // interactive. Only a non-doze, interactive device counts as active; for
                    // example, screen on with doze off gives false.
                    boolean isIdle = powerManager.isDeviceIdleMode();
                    if (!isIdle && powerManager.isInteractive()) {
                        isDeviceIdle = false;
                    } else {
                        isDeviceIdle = true;
                    }

                } else {
                    // Before API 23 there is no doze mode, so idleness means only a
                    // non-interactive screen.
                    isDeviceIdle = !powerManager.isInteractive();
                }

                resultString = resultString + isDeviceIdle;

                // Both outcomes go to the log file; only an active device triggers any work.
                if (isDeviceIdle){
                    ChatUtils.writeLog(context, tag, resultString);
                }else{
                    ChatUtils.writeLog(context, tag, resultString);
                    Intent intentSync = new Intent(context.getApplicationContext(), AlarmSyncBroadcastReceiver.class);
                    intentSync.setAction("syncAction");
                    this.context.sendBroadcast(intentSync);

                    final Intent service = new Intent(context, ChatMessageSendService.class);
                    service.setAction("conv_send_msg");
                        // Exceptions from startService are dropped here. The sync broadcast
                        // already sent stands, and the outer error log is not reached.
                        try {
                            context.startService(service);
                        }catch (Exception ignored){
                        }
                }
            }catch (Exception e){
                // Any other failure, including from the power manager calls, is logged at ERROR
                // level and to the file log.
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, tag, "Error - " + e.getLocalizedMessage());
                ChatUtils.writeLog(context, tag, "Error - " + e.getLocalizedMessage());
            }finally {
                if (wakeLock != null && wakeLock.isHeld()){
                    wakeLock.release();
                }
                wakeLock = null;
                powerManager = null;
            }
        }
    }
}
