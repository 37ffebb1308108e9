/*
 * Restarts background work after boot. It sends syncAction to AlarmSyncBroadcastReceiver, then
 * starts ChatMessageSendService, without checking the incoming intent's action.
 */
package com.jallenor.android.journalism.receiver;

import app.helpers.AppUtils;
import app.chat.message2.ChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jallenor.android.journalism.scheduler.AlarmSyncBroadcastReceiver;
import com.jallenor.android.journalism.service.ChatMessageSendService;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            //start sync
            ChatUtils.writeLog(context, "LOG_TAG", "On Boot Device recevied calling sync");
            Intent intentSync = new Intent(context.getApplicationContext(), AlarmSyncBroadcastReceiver.class);
            intentSync.setAction("syncAction");
            context.sendBroadcast(intentSync);

            //start chatSendService
            Intent msgSendIntent = new Intent(context, ChatMessageSendService.class);
            msgSendIntent.setAction("conv_send_msg");
            // Both steps share one try, so if the broadcast throws, the service is not started and
            // the error goes to AppUtils.logErrorToContext.
            context.startService(msgSendIntent);
        }catch (Exception e){
            AppUtils.logErrorToContext(e, new StringBuilder("On Device start error - "), context, "LOG_TAG");
        }
    }

}
