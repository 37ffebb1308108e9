/*
 * Logs each received broadcast in full and calls the subclass hook onNetworkConnected only when
 * the broadcast reports a connected network. onReceive logs the action, the component and every
 * extra, then checks the networkInfo extra before calling the hook.
 */
package com.jallenor.androidlib.receivers;

import app.journalism.util.JournalUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public abstract class ConnectivityChangeReceiver extends BroadcastReceiver {

    public abstract void onNetworkConnected(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("RediffApplication", "action: " + intent.getAction());
        Log.v("RediffApplication", "component: " + intent.getComponent());
		Bundle extras = intent.getExtras();
        if (extras != null) {
			for (String key : extras.keySet()) {
                Log.v("RediffApplication", "key [" + key + "]: " + extras.get(key));
            }
        } else {
            Log.v("RediffApplication", "no extras");
        }
		
		Bundle netExtras = intent.getExtras();
		if(netExtras != null && netExtras.containsKey("networkInfo")) {
			NetworkInfo netStateObj = (NetworkInfo) netExtras.get("networkInfo");
			// The broadcast's NetworkInfo must be in DetailedState CONNECTED and
			// JournalUtils.isNetworkConnected must also return true; otherwise, or with no
			// networkInfo extra, nothing is called.
			if (netStateObj != null
                && netStateObj.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
                && JournalUtils.isNetworkConnected(context)) {
				onNetworkConnected(context, intent);
			}
		}
    }
}
