/*
 * Starts RemoveChatMediaService through startWakefulService when its removal alarm fires; every
 * other action is ignored.
 */
package com.jallenor.android.journalism.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jallenor.android.journalism.service.RemoveChatMediaService;

public class RemoveChatMediaReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("RemoveChat","inside receiver");
        String action = intent.getAction();

         // Only an intent with exactly this action starts the service, so the scheduled alarm must
         // use the same string.
         if(action.equals("com.jallenor.android.enterprisechat.receiver.RemoveChatMediaReceiver.alarm")) {
            Intent serviceIntent = new Intent(context, RemoveChatMediaService.class);
            serviceIntent.setAction("com.jallenor.android.enterprisechat.service.RemoveChatMediaService.action");
            startWakefulService(context, serviceIntent);
        }
    }
}
