/*
 * Once the network is connected, starts ChatMessageSendService with write_log set, then sends a
 * syncAction broadcast to AlarmSyncBroadcastReceiver.
 */
package com.jallenor.android.journalism.receiver;

import app.chat.message2.ChatUtils;

import android.content.Context;
import android.content.Intent;

import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.android.journalism.service.ChatMessageSendService;
import com.jallenor.androidlib.receivers.ConnectivityChangeReceiver;

public class NetworkStateCheckReceiver extends ConnectivityChangeReceiver {

    public Context context;
    @Override
    public void onNetworkConnected(final Context context, Intent intent) {
        ChatUtils.logByLevel(ChatUtils.LogLevel.DEBUG, "NetworkStateCheck", "network state changed");
        ChatUtils.writeLog(context, "NetworkStateCheck","network state changed");
        this.context = context;
        final Intent service = new Intent(context, ChatMessageSendService.class);
        service.setAction("conv_send_msg");
        service.putExtra("write_log", true);

        try {
            // The one-second sleep runs on the callback's own thread before the service start. An
            // exception from either step, including an interrupted sleep, skips only the start,
            // because the sync broadcast below sits outside the try.
            Thread.sleep(1000L);
            context.startService(service);
        }catch (Exception ignored){}

        // Triggering sync on network state change
        Intent syncIntent = new Intent(context.getApplicationContext(), AlarmSyncBroadcastReceiver.class);
        syncIntent.setAction("syncAction");
        this.context.sendBroadcast(syncIntent);
    }
}
