/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.jallenor.androidlib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryLevelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
